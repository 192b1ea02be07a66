/*
 * Reads fabric.mod.json from the classpath on each run; only the first run boots Mixin with
 * Service as its service, adds the listed configs and moves the environment through INIT to
 * DEFAULT. Weaving loads net.minecraft. and calmetra. classes by passing their bytes through the
 * transformer that Service captured from Mixin's offer, sharing the static loader and transformer
 * fields. Then the main entrypoints are built and started inside Weaving, and method_6132 is
 * invoked reflectively on a new entity, with args giving armor, toughness, amount and tags.
 */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.ModInitializer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * stand-in for Fabric Loader and the game's start, not the real loader: reads fabric.mod.json, has
 * Mixin weave the configs it lists into the stand-in game classes, starts the main entrypoints,
 * then builds one stand-in entity and prints what its method_6132 returns.
 * arguments: armor points, toughness, damage amount, then any damage tags (bypasses_armor, is_fall)
 */
public final class Host {
    private static final ClassLoader PARENT = Host.class.getClassLoader();
    private static Weaving loader;
    private static IMixinTransformer transformer;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(run(args));
    }

    /** one start of the game in the working directory, then one hit on one entity */
    public static synchronized float run(String... args) throws Exception {
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
                PARENT.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        if (loader == null) {
            loader = new Weaving();
            System.setProperty("mixin.service", Service.class.getName());
            MixinBootstrap.init();
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        }
        // Unlike Fabric Loader, which starts each main entrypoint once per game start, every run
        // builds and starts them again, so a config written between runs is read anew; the Mixin
        // setup above happens only on the first run.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString(), true, loader)
                    .getDeclaredConstructor().newInstance()).onInitialize();
        }
        Class<?> entity = loader.loadClass("net.minecraft.class_1309");
        Class<?> source = loader.loadClass("net.minecraft.class_1282");
        Object damage = source.getConstructor(String[].class)
                .newInstance((Object) Arrays.copyOfRange(args, 3, args.length));
        Object target = entity.getConstructor(int.class, double.class)
                .newInstance(Integer.parseInt(args[0]), Double.parseDouble(args[1]));
        return (float) entity.getMethod("method_6132", source, float.class)
                .invoke(target, damage, Float.parseFloat(args[2]));
    }

    private static byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** loads the game's and the mod's classes itself, through the Mixin transformer; all else from the parent */
    private static final class Weaving extends ClassLoader {
        Weaving() {
            super(PARENT);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("net.minecraft.") && !name.startsWith("calmetra.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] woven = transformer.transformClassBytes(name, name, bytes(name));
                    loaded = defineClass(name, woven, 0, woven.length);
                }
                return loaded;
            }
        }
    }

    /** the mixin service that Mixin finds through the mixin.service property */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) {
                transformer = factory.createTransformer();
            }
            super.offer(internal);
        }

        @Override
        public String getName() {
            return "stand-in host";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return PARENT.getResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name.replace('/', '.'), initialize, loader);
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name.replace('/', '.'), initialize, PARENT);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException {
            ClassNode node = new ClassNode();
            new ClassReader(bytes(name)).accept(node, flags);
            return node;
        }
    }

    /** Mixin's global properties, found through META-INF/services */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        public <T> T getProperty(IPropertyKey key) {
            return getProperty(key, null);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            return Objects.toString(values.get(key), defaultValue);
        }
    }
}
