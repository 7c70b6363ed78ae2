// Stand-in for the host (Minecraft), not part of the mod: the launcher. It does the loader's and
// the game's part of single player in one JVM, then reads input lines from standard input.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModLoader;
import org.lwjgl.glfw.GLFW;

public final class Main {
    public final MinecraftServer server;
    public final Minecraft client;
    private final Map<String, ItemStack> held = new HashMap<>();
    private ServerPlayer current;
    /** Steve's mouse: where it last was, the button held down (-1 for none), and whether that
     *  press is a click whose release still waits for the next line (drag keeps it held). */
    private double mouseX;
    private double mouseY;
    private int pressed = -1;
    private boolean clicking;

    private Main(MinecraftServer server, Minecraft client, ServerPlayer steve) {
        this.server = server;
        this.client = client;
        this.current = steve;
    }

    public static void main(String[] args) throws IOException {
        Main game = start(Path.of("run"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            game.handle(line);
        }
    }

    /** Loads the mod with its config under runDir/config and sets up the world the README describes. */
    public static Main start(Path runDir) {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("java.awt.headless", "true");
        ModLoader.load(runDir.resolve("config"));
        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = server.m_129783_();
        ServerPlayer steve = join(server, overworld, "Steve", 4);
        join(server, overworld, "Alex", 0);
        overworld.addFreshEntity(new Villager(overworld, "Villager"));
        ServerLevel nether = server.getLevel(Level.NETHER);
        nether.addFreshEntity(new Villager(nether, "NetherVillager"));
        Minecraft client = new Minecraft(steve.m_36316_());
        ModLoader.startServer(server);
        return new Main(server, client, steve);
    }

    private static ServerPlayer join(MinecraftServer server, ServerLevel level, String name, int permission) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, level, profile, permission);
        server.m_6846_().add(player);
        level.addFreshEntity(player);
        return player;
    }

    /** Runs one input line, then the main-thread work it queued. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (clicking && !words[0].equals("drag") && !words[0].equals("release")) {
                letGo(words);
                server.runQueuedWork();
            }
            run(line.trim(), words);
        } catch (RuntimeException failed) {
            System.out.println("[launcher] " + line.trim() + ": " + failed);
        }
        server.runQueuedWork();
    }

    private void run(String line, String[] words) {
        if (line.startsWith("/")) {
            if (current.m_20148_().equals(client.f_91074_.m_20148_())) {
                client.f_91074_.f_108617_.m_246623_(line.substring(1));
            } else {
                System.out.println("[command " + current.m_36316_().getName() + "] " + line);
                server.getCommands().performPrefixedCommand(current.createCommandSourceStack(), line);
            }
            return;
        }
        Screen screen = client.f_91080_;
        switch (words[0]) {
            case "" -> { }
            case "as" -> current = player(words[1]);
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                    server.runQueuedWork();
                }
            }
            case "hold" -> held.put(current.m_36316_().getName(),
                    new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(words[1]))));
            case "interact" -> {
                PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(current,
                        InteractionHand.MAIN_HAND, entity(words[1]),
                        held.getOrDefault(current.m_36316_().getName(), ItemStack.f_41583_));
                MinecraftForge.EVENT_BUS.post(event);
                System.out.println("[interact] " + (event.isCanceled() ? event.getCancellationResult() : "PASS"));
            }
            case "kill" -> {
                LivingEntity victim = (LivingEntity) entity(words[1]);
                MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim));
                victim.kill();
                leave(victim);
            }
            case "convert" -> {
                LivingEntity converted = (LivingEntity) entity(words[1]);
                MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Pre(converted));
                leave(converted);
            }
            case "remove" -> leave(entity(words[1]));
            case "logout" -> {
                ServerPlayer leaving = player(words[1]);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
                server.m_6846_().remove(leaving);
                leave(leaving);
            }
            case "click", "drag", "release", "scroll", "key" -> {
                if (screen == null && !words[0].equals("release")) {
                    System.out.println("[launcher] no screen is open for: " + line);
                } else {
                    input(screen, line, words);
                }
            }
            case "screenshot" -> client.screenshot(Path.of(words[1]), (int) mouseX, (int) mouseY);
            default -> System.out.println("[launcher] unknown input: " + line);
        }
    }

    private void leave(Entity entity) {
        Level level = entity.m_9236_();
        entity.discard();
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().getPlayers().stream()
                .filter(player -> player.m_36316_().getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    private Entity entity(String name) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.m_7755_().getString().equals(name)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("No entity " + name);
    }

    /**
     * Mouse and keys on the screen, in screen coordinates, each after a frame drawn with the mouse
     * there (the game draws frames between inputs; the battle screen hit-tests what it drew). A
     * click presses (with Shift held for "shift") and is released at the same place just before the
     * next line, unless that line is a drag: then the button stays down, each drag moves it, and
     * release lets go of it. A drag with no button down only moves the mouse.
     */
    private void input(Screen screen, String line, String[] words) {
        double fromX = mouseX;
        double fromY = mouseY;
        if (!words[0].equals("key")) {
            mouseX = number(words, 1);
            mouseY = number(words, 2);
        }
        if (words[0].equals("release")) {
            letGo(words);
            return;
        }
        if (words[0].equals("drag") && pressed < 0) {
            return;
        }
        client.render((int) mouseX, (int) mouseY);
        switch (words[0]) {
            case "click" -> {
                pressed = line.contains(" right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
                clicking = true;
                Screen.shiftDown = line.contains(" shift");
                screen.m_6375_(mouseX, mouseY, pressed);
            }
            case "drag" -> {
                clicking = false;
                screen.m_7979_(mouseX, mouseY, pressed, mouseX - fromX, mouseY - fromY);
            }
            case "scroll" -> screen.m_6050_(mouseX, mouseY, number(words, 3));
            default -> screen.m_7933_(key(words[1]), 0, 0);
        }
    }

    /** Lets go of the held button where the mouse is, on whatever screen is open by then. */
    private void letGo(String[] words) {
        int button = pressed;
        pressed = -1;
        clicking = false;
        if (button < 0) {
            System.out.println("[launcher] no mouse button is held for: " + String.join(" ", words));
        } else if (client.f_91080_ != null) {
            client.render((int) mouseX, (int) mouseY);
            client.f_91080_.m_6348_(mouseX, mouseY, button);
        }
        Screen.shiftDown = false;
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    /** A key by name: escape, enter, tab, space, backspace, an arrow, or one letter or digit. */
    private static int key(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            default -> {
                if (name.length() != 1 || !Character.isLetterOrDigit(name.charAt(0))) {
                    throw new IllegalArgumentException("unknown key " + name);
                }
                // GLFW numbers the letter and digit keys by their ASCII capitals.
                yield Character.toUpperCase(name.charAt(0));
            }
        };
    }
}
