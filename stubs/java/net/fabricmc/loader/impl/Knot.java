// Stand-in for Fabric Loader's launcher, so TalnoLor runs here; not Fabric Loader's code. It reads every
// fabric.mod.json on the class path, applies the mods' mixin configs, calls their client entrypoints, then starts
// the game's main with the same arguments.
package net.fabricmc.loader.impl;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Knot {
    private static final String GAME_MAIN = "net.minecraft.client.main.Main";

    public static void main(String[] args) throws Throwable {
        KnotClassLoader loader = new KnotClassLoader(Knot.class.getClassLoader());
        MixinServiceKnot.loader = loader;
        List<String> entrypoints = new ArrayList<>();
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                FabricLoaderImpl.INSTANCE.mods.add(mod.get("id").getAsString());
                JsonObject points = mod.getAsJsonObject("entrypoints");
                // Only client entrypoints given as plain strings are taken. Fabric Loader also
                // runs main entrypoints first and accepts objects with an adapter, and here
                // getAsString throws on those.
                if (points != null && points.has("client")) points.getAsJsonArray("client").forEach(e -> entrypoints.add(e.getAsString()));
                JsonArray mixins = mod.getAsJsonArray("mixins");
                if (mixins != null) for (JsonElement e : mixins) mixinConfigs.add(e.getAsString());
            }
        }

        MixinBootstrap.init();
        mixinConfigs.forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.setTransformer(((MixinServiceKnot) MixinService.getService()).createTransformer());
        Thread.currentThread().setContextClassLoader(loader);

        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) loader.loadClass(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        try {
            loader.loadClass(GAME_MAIN).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
