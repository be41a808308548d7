/*
 * Part of the host stand-in: the launcher's steps that play the player at the GUI - opening
 * screens, pressing keys, typing, clicking and opening a singleplayer world.
 */
package launcher;

import java.lang.reflect.Constructor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;

final class Screens {
    private Screens() {
    }

    /**
     * Opens a screen: "edit-server" (the server list's edit screen of the current server, or of
     * a made-up one), "none", or a screen class by name, made with the open screen as its parent
     * when it takes one.
     */
    static void open(Minecraft minecraft, String name) throws ReflectiveOperationException {
        Screen current = minecraft.gui.screen();
        Screen screen;
        if (name.equals("none")) {
            screen = null;
        } else if (name.equals("edit-server")) {
            ServerData server = minecraft.getCurrentServer() != null ? minecraft.getCurrentServer() : new ServerData("Minecraft Server", "mc.example.net");
            screen = new EditServerScreen(current, server);
        } else {
            Class<?> type = Class.forName(name, true, Screens.class.getClassLoader());
            try {
                Constructor<?> withParent = type.getConstructor(Screen.class);
                screen = (Screen) withParent.newInstance(current);
            } catch (NoSuchMethodException e) {
                screen = (Screen) type.getConstructor().newInstance();
            }
        }
        minecraft.gui.setScreen(screen);
        printScreen(minecraft);
    }

    /** A key by its name (ESCAPE, ENTER, TAB, BACKSPACE, or a letter or digit) to the open screen, or to the game when none is. */
    static void key(Minecraft minecraft, String name) {
        int code = switch (name) {
            case "ESCAPE" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            default -> {
                if (name.length() != 1) {
                    throw new IllegalArgumentException("unknown key " + name);
                }
                yield Character.toUpperCase(name.charAt(0));
            }
        };
        if (minecraft.gui.screen() == null) {
            // In the game the key goes to the key binding on it, which the next tick acts on.
            KeyMapping.click(code);
            System.out.println("key " + name + " pressed in the game");
            return;
        }
        boolean used = screen(minecraft).keyPressed(new KeyEvent(code, 0, 0));
        System.out.println("key " + name + (used ? " used" : " not used"));
        printScreen(minecraft);
    }

    /** Turns the mouse wheel N notches (up positive) where the mouse is, over the open screen. */
    static void scroll(Minecraft minecraft, int notches) {
        boolean used = screen(minecraft).mouseScrolled(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), 0, notches);
        System.out.println("scroll " + notches + (used ? " used" : " not used"));
    }

    /**
     * Drags the mouse by "DX,DY" gui pixels from where it is, the left button held, over the open
     * screen; further pairs ("DX,DY,DX,DY...") drag on from there. Then the button is released.
     */
    static void drag(Minecraft minecraft, String by) {
        String[] d = by.split(",");
        boolean used = false;
        for (int i = 0; i + 1 < d.length; i += 2) {
            double dragX = Double.parseDouble(d[i]);
            double dragY = Double.parseDouble(d[i + 1]);
            double x = minecraft.mouseHandler.xpos() + dragX;
            double y = minecraft.mouseHandler.ypos() + dragY;
            minecraft.mouseHandler.setPos(x, y);
            used |= screen(minecraft).mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), dragX, dragY);
        }
        boolean released = screen(minecraft).mouseReleased(new MouseButtonEvent(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), new MouseButtonInfo(0, 0)));
        System.out.println("drag " + by + (used ? " used" : " not used") + ", release" + (released ? " used" : " not used"));
    }

    static void type(Minecraft minecraft, String text) {
        text.codePoints().forEach(c -> screen(minecraft).charTyped(new CharacterEvent(c, 0)));
        System.out.println("typed \"" + text + "\"");
    }

    /** A left click at "X,Y", or on the middle of the open screen's widget whose message is the text. */
    static void click(Minecraft minecraft, String target) {
        Screen screen = screen(minecraft);
        int mouseX;
        int mouseY;
        if (target.matches("\\d+,\\d+")) {
            String[] at = target.split(",");
            mouseX = Integer.parseInt(at[0]);
            mouseY = Integer.parseInt(at[1]);
        } else {
            AbstractWidget widget = null;
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget w && w.getMessage().getString().equals(target)) {
                    widget = w;
                }
            }
            if (widget == null) {
                throw new IllegalArgumentException("no widget \"" + target + "\" on " + screen.getClass().getName());
            }
            mouseX = widget.getX() + widget.getWidth() / 2;
            mouseY = widget.getY() + widget.getHeight() / 2;
        }
        minecraft.mouseHandler.setPos(mouseX, mouseY);
        boolean used = screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(0, 0)), false);
        System.out.println("click " + mouseX + "," + mouseY + (used ? " used" : " not used"));
        printScreen(minecraft);
    }

    /** Opens a singleplayer world from the open screen, as the world list does. */
    static void openWorld(Minecraft minecraft, String levelId) {
        WorldOpenFlows flows = minecraft.createWorldOpenFlows();
        flows.loadLevel(minecraft.gui.screen(), levelId);
        System.out.println("world " + levelId + (levelId.equals(flows.loadedLevel()) ? " opened" : " not opened"));
        printScreen(minecraft);
    }

    private static Screen screen(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private static void printScreen(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        System.out.println("screen " + (screen == null ? "none" : screen.getClass().getName()));
    }
}
