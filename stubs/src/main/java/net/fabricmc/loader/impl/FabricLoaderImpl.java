// Stand-in for the host's Fabric Loader (not served here): loads the mods on the class path and applies
// their injectors the way the Mixin runtime would, without rewriting any class. Packets are handled on
// the server thread here, so an injector placed after a handler's thread check runs at its start.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /** HEAD and INVOKE injectors by target, "owner class#method name". */
    private final Map<String, List<Injector>> injectors = new HashMap<>();

    private record Injector(Class<?> mixin, Method handler) {}

    private record Mod(String version) implements ModContainer, ModMetadata, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * Reads every fabric.mod.json on the class path, registers the mixins of the configs it names
     * (common and server side), then creates each "main" entrypoint and calls onInitialize.
     */
    public void load() throws Exception {
        Event.clearAll();
        mods.clear();
        injectors.clear();
        ClassLoader loader = FabricLoaderImpl.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            mods.put(mod.get("id").getAsString(), new Mod(mod.get("version").getAsString()));
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                    addMixins(read(loader.getResource(name)));
                }
            }
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("main")) {
                mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach(e -> entrypoints.add(e.getAsString()));
            }
        }
        for (String name : entrypoints) {
            ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void addMixins(JsonObject config) throws Exception {
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "server")) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                Class<?> mixin = Class.forName(pkg + "." + name.getAsString());
                for (String target : targetsOf(mixin)) {
                    for (Method handler : mixin.getDeclaredMethods()) {
                        Inject inject = handler.getAnnotation(Inject.class);
                        if (inject == null || !List.of("HEAD", "INVOKE").contains(inject.at()[0].value())) continue;
                        for (String method : inject.method()) {
                            // A descriptor after the name, as in "setBlock(...)Z", is not needed to match.
                            String key = target + "#" + method.split("\\(")[0];
                            injectors.computeIfAbsent(key, k -> new ArrayList<>()).add(new Injector(mixin, handler));
                        }
                    }
                }
            }
        }
    }

    /** @Mixin is kept only in the class file, so its target classes are read with ASM. */
    private static List<String> targetsOf(Class<?> mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals(Type.getDescriptor(Mixin.class))) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if ("value".equals(annotation.values.get(i))) {
                    for (Object type : (List<?>) annotation.values.get(i + 1)) targets.add(((Type) type).getClassName());
                }
            }
        }
        return targets;
    }

    /**
     * Called first thing by a target method: runs its injectors, each on a mixin instance whose
     * @Shadow fields hold the target's values, with the method's arguments (or none, if the
     * handler takes only the callback info) and a callback info.
     */
    public static void injectHead(Class<?> owner, Object target, String method, Object... args) {
        for (Injector injector : INSTANCE.injectors.getOrDefault(owner.getName() + "#" + method, List.of())) {
            try {
                Object mixin = injector.mixin().getDeclaredConstructor().newInstance();
                for (Field field : injector.mixin().getDeclaredFields()) {
                    if (!field.isAnnotationPresent(Shadow.class)) continue;
                    Field shadowed = owner.getDeclaredField(field.getName());
                    shadowed.setAccessible(true);
                    field.setAccessible(true);
                    field.set(mixin, shadowed.get(target));
                }
                Class<?>[] types = injector.handler().getParameterTypes();
                Object info = types[types.length - 1] == CallbackInfo.class
                    ? new CallbackInfo(method, false) : new CallbackInfoReturnable<>(method, false);
                Object[] call = Arrays.copyOf(types.length == 1 ? new Object[0] : args, types.length);
                call[types.length - 1] = info;
                injector.handler().setAccessible(true);
                injector.handler().invoke(mixin, call);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot apply " + injector.handler() + " to " + method, e);
            }
        }
    }
}
