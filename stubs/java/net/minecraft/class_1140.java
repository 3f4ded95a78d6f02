// Stand-in for Minecraft 1.21.3's SoundSystem (intermediary class_1140), so TalnoLor runs here; not the game's code.
// play, stop, stopAll, tick and isPlaying do what the game's do at the points the mod hooks.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.openal.AL10;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1140 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundSystem");
    private final class_1144 loader;
    private final class_4225 soundEngine = new class_4225();
    private final class_4235 channel = new class_4235(soundEngine);
    private final Map<class_1113, class_4235.class_4236> field_18950 = new HashMap<>();
    private final class_4237 field_18947;
    private boolean started;

    public class_1140(class_1144 loader, class_3300 resourceManager) {
        this.loader = loader;
        this.field_18947 = new class_4237(resourceManager);
    }

    public void start() {
        soundEngine.init();
        started = true;
    }

    /** play */
    public void method_4854(class_1113 sound) {
        if (!started || !sound.method_26273()) return;
        if (sound.method_4783(loader) == null) return;
        class_1111 s = sound.method_4776();
        if (s == null) return;
        boolean streamed = s.method_4769();
        class_4235.class_4236 handle = channel.method_19723(streamed ? class_4225.class_4105.field_18353 : class_4225.class_4105.field_18352).join();
        if (handle == null) {
            LOGGER.warn("Failed to create new sound handle");
            return;
        }
        boolean repeatInstantly = sound.method_4786() && sound.method_4780() == 0;
        class_243 pos = new class_243(sound.method_4784(), sound.method_4779(), sound.method_4778());
        field_18950.put(sound, handle);
        // Volume and pitch reach the source unchanged and no attenuation is set. The game scales
        // volume by the category and master settings, clamps pitch to between 0.5 and 2, and
        // applies linear attenuation to sounds that ask for it.
        handle.method_19735(source -> {
            source.method_19639(sound.method_4782());
            source.method_19647(sound.method_4781());
            source.method_19641(pos);
            AL10.alSourcei(source.field_18893, AL10.AL_SOURCE_RELATIVE, sound.method_4787() ? 1 : 0);
            source.method_19645(repeatInstantly && !streamed);
        });
        if (!streamed) {
            field_18947.method_19743(s.method_4766()).whenComplete((staticSound, ex) -> handle.method_19735(source -> {
                if (staticSound != null) source.method_19642(staticSound);
                else LOGGER.warn("Failed to load sound {}", s.method_4766(), ex);
                source.method_19650();
            }));
        } else {
            field_18947.method_19744(s.method_4766(), repeatInstantly).whenComplete((stream, ex) -> handle.method_19735(source -> {
                if (stream != null) source.method_19643(stream);
                else LOGGER.warn("Failed to load sound {}", s.method_4766(), ex);
                source.method_19650();
            }));
        }
    }

    /** stop */
    public void method_19753(class_1113 sound) {
        if (!started) return;
        class_4235.class_4236 handle = field_18950.get(sound);
        if (handle != null) handle.method_19735(class_4224::method_19655);
    }

    /** stopAll */
    public void method_4843() {
        if (!started) return;
        field_18950.values().forEach(handle -> handle.method_19735(class_4224::method_19655));
        field_18950.clear();
        channel.method_19728();
    }

    /** isPlaying */
    public boolean method_4835(class_1113 sound) {
        class_4235.class_4236 handle = field_18950.get(sound);
        return started && handle != null && !handle.method_19732();
    }

    /** tick(paused): sources that stopped are dropped */
    public void method_20185(boolean paused) {
        if (started && !paused) {
            class_1657 player = class_310.method_1551().field_1724;
            if (player != null) {
                class_243 eye = player.method_33571();
                // Only the listener's position follows the player's eye here, while the game also
                // sets the listener's orientation from the camera.
                AL10.alListener3f(AL10.AL_POSITION, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
            }
            channel.method_19722();
            field_18950.values().removeIf(class_4235.class_4236::method_19732);
        }
    }

    /** stop: shuts the sound system down */
    public void method_4856() {
        if (!started) return;
        method_4843();
        field_18947.method_19738();
        soundEngine.close();
        started = false;
    }

    /** Stand-in only: renders one tick of audio. */
    public void render() {
        if (started) soundEngine.render();
    }

    /** Stand-in only: the playing sounds, for the start's "sources" command. */
    public Map<class_1113, class_4235.class_4236> getSources() {
        return field_18950;
    }
}
