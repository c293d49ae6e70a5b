// Stand-in for the game's start: `--gameDir DIR` creates the client, loads the mods in DIR/mods
// and shows the screens in an 854x480 Swing window, about 60 frames a second.
package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File gameDirectory = new File(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDirectory = new File(args[i + 1]);
        }
        Minecraft minecraft = new Minecraft(gameDirectory.getAbsoluteFile());
        ModLoader.loadMods(minecraft);
        // Frames and input all run on the Swing thread, as the game runs them on its render thread.
        SwingUtilities.invokeLater(() -> open(minecraft));
    }

    private static void open(Minecraft minecraft) {
        minecraft.setScreen(new TitleScreen());
        BufferedImage frame = new BufferedImage(Minecraft.WIDTH, Minecraft.HEIGHT, BufferedImage.TYPE_INT_RGB);
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.drawImage(frame, 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(Minecraft.WIDTH, Minecraft.HEIGHT));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                minecraft.mouseHandler.onPress(e.getX(), e.getY(), glfwButton(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                minecraft.mouseHandler.onRelease(glfwButton(e));
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                minecraft.mouseHandler.onMove(e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                minecraft.mouseHandler.onMove(e.getX(), e.getY());
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        JFrame window = new JFrame("Minecraft 1.20.1 (stand-in)");
        window.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Esc goes back to the screen that opened the current one.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE && minecraft.screen.lastScreen != null) {
                    minecraft.setScreen(minecraft.screen.lastScreen);
                }
            }
        });
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setResizable(false);
        window.add(panel);
        window.pack();
        window.setVisible(true);
        // The game paces frames by its frame-rate option; here a fixed 16 ms Swing timer draws
        // every frame, whatever the options hold.
        new Timer(16, e -> {
            if (!minecraft.running) {
                window.dispose();
                System.exit(0);
            }
            Graphics2D graphics = frame.createGraphics();
            graphics.clearRect(0, 0, Minecraft.WIDTH, Minecraft.HEIGHT);
            minecraft.render(new GuiGraphics(minecraft, graphics));
            graphics.dispose();
            panel.repaint();
        }).start();
    }

    private static int glfwButton(MouseEvent e) {
        return switch (e.getButton()) {
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            // Swing's extra side buttons fall to 0 here and so act as left clicks, whereas GLFW
            // numbers them 3 and up.
            default -> 0;
        };
    }
}
