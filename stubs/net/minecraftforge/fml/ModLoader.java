// Stand-in for the host (Forge), not part of the mod: the loader, as FML runs it for single player.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads the one mod on the class path: the class path root (folder or jar) holding
 * META-INF/mods.toml is scanned for its classes, leaving out the stand-in packages (net/ and
 * com/mojang/). Used by the launcher and by tests; loading again in the same JVM starts over with
 * a fresh mod bus and without the FORGE-bus listeners of the previous load.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    // What the previous load added to the FORGE bus, removed by the next load.
    private static final List<Object> forgeBusTargets = new ArrayList<>();
    private static final Map<ResourceLocation, List<ResourceLocation>> creativeTabEntries = new LinkedHashMap<>();

    private ModLoader() {
    }

    /**
     * Sets the config folder and the client side, constructs the mod's main class, registers its
     * event bus subscriber classes, posts common setup and runs its work, then builds the creative
     * tabs and prints what each received.
     */
    public static synchronized void load(Path configDir) {
        Path config = configDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.CONFIGDIR.set(config);
        FMLEnvironment.dist = Dist.CLIENT;

        EventBus forgeBus = (EventBus) MinecraftForge.EVENT_BUS;
        forgeBusTargets.forEach(forgeBus::unregister);
        forgeBusTargets.clear();
        Set<Object> forgeBusBefore = Collections.newSetFromMap(new IdentityHashMap<>());
        forgeBusBefore.addAll(forgeBus.targets());
        creativeTabEntries.clear();
        try {
            loadMod(forgeBus);
        } finally {
            for (Object target : forgeBus.targets()) {
                if (!forgeBusBefore.contains(target)) {
                    forgeBusTargets.add(target);
                }
            }
        }
    }

    /**
     * Makes the server the running one and posts RegisterCommandsEvent with its dispatcher on the
     * FORGE bus.
     */
    public static void startServer(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    /** The item ids each creative tab received in the last load, in tab order (stand-in only, for tests). */
    public static synchronized Map<ResourceLocation, List<ResourceLocation>> creativeTabEntries() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(creativeTabEntries));
    }

    private static void loadMod(EventBus forgeBus) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Set<String> declaredIds = new TreeSet<>();
        List<Class<?>> classes = modClasses(loader, declaredIds);

        List<Class<?>> modClasses = classes.stream().filter(type -> type.isAnnotationPresent(Mod.class)).toList();
        if (modClasses.size() != 1) {
            throw new IllegalStateException("Expected one @Mod class, found " + modClasses);
        }
        Class<?> modClass = modClasses.get(0);
        String modId = modClass.getAnnotation(Mod.class).value();
        if (!declaredIds.contains(modId)) {
            throw new IllegalStateException("Mod id " + modId + " of " + modClass.getName()
                    + " is not declared in META-INF/mods.toml (it declares " + declaredIds + ")");
        }

        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.begin(modBus);
        construct(modClass);

        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                continue;
            }
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).register(type);
        }

        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();

        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            List<ResourceLocation> ids = event.getEntries().stream()
                    .map(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                    .toList();
            creativeTabEntries.put(tab.m_135782_(), ids);
            if (!ids.isEmpty()) {
                System.out.println("[creative tab " + tab.m_135782_() + "] "
                        + ids.stream().map(ResourceLocation::toString).collect(Collectors.joining(", ")));
            }
        }
    }

    // Constructs the mod; an exception from its constructor is the cause of the failure thrown.
    private static void construct(Class<?> modClass) {
        try {
            var constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    // The classes (in name order, not initialised) of every class path root holding
    // META-INF/mods.toml; collects the mod ids those files declare.
    private static List<Class<?>> modClasses(ClassLoader loader, Set<String> declaredIds) {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            if (!tomls.hasMoreElements()) {
                throw new IllegalStateException("No META-INF/mods.toml on the class path");
            }
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                try (InputStream in = toml.openStream()) {
                    Matcher ids = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (ids.find()) {
                        declaredIds.add(ids.group(1));
                    }
                }
                if (toml.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) toml.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = new JarFile(Path.of(connection.getJarFileURL().toURI()).toFile())) {
                        jar.stream().map(JarEntry::getName).forEach(entry -> addClassName(names, entry));
                    }
                } else {
                    Path root = Path.of(toml.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile)
                                .forEach(file -> addClassName(names, root.relativize(file).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load " + name, e);
            }
        }
        return classes;
    }

    // Adds the binary class name of a .class entry, leaving out the stand-in packages.
    private static void addClassName(Set<String> names, String entry) {
        if (!entry.endsWith(".class") || entry.startsWith("net/") || entry.startsWith("com/mojang/")
                || entry.endsWith("module-info.class") || entry.endsWith("package-info.class")) {
            return;
        }
        names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
    }
}
