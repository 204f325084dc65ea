package com.telvitro.client;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the native game engine (library "main"), which can't be had here. As the shadow of
 * MuMainNativeActivity it answers the activity's native methods the way the engine does, and makes
 * the calls into the Java classes that the engine makes through JNI. It prints what it receives
 * (never a password) and keeps it in received.
 */
@Implements(MuMainNativeActivity.class)
public class ParisEngine extends ShadowNativeActivity {
    static final List<String> received = new CopyOnWriteArrayList<>();
    static final String TRACK = "Data/Music/paris-theme.wav";
    private static final String[] CLASSES = {"Dark Wizard", "Dark Knight", "Elf", "Magic Gladiator"};
    /** The first three classes are open; the fourth stays locked. */
    private static final int CLASS_MASK = 0b0111;
    private static final String[] ATTRIBUTES = {"Strength", "Agility", "Vitality", "Energy"};
    private static final String[][] STATS = {
        {"16", "20", "18", "30"}, {"30", "18", "24", "12"}, {"20", "28", "18", "16"}, {"26", "24", "22", "18"}};
    private static final String[] DESCRIPTIONS = {
        "Domina la magia oscura y ataca desde lejos.",
        "Guerrero cuerpo a cuerpo con gran resistencia.",
        "Arquera ágil que apoya a su grupo.",
        "Combina la espada y la magia."};
    private static final List<String> characters = new ArrayList<>();
    private static MuMainNativeActivity activity;

    @RealObject private MuMainNativeActivity realActivity;

    private static void receive(String call) {
        System.out.println("motor: " + call.replace("\n", "\\n"));
        received.add(call);
    }

    /** The server list comes from stubs/servers.json, in the form ParisLoginDialog reads. */
    private static String servers() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs", "servers.json")), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Bit 1 shows the panel, bit 2 when there is a character, bit 4 while there are under five. */
    private static void showCharacters() {
        System.out.println("motor: personajes " + characters);
        ParisCharacterMenu.update(activity, 1 | (characters.isEmpty() ? 0 : 2) | (characters.size() < 5 ? 4 : 0));
    }

    private static void details(int classIndex) {
        ParisCharacterCreateDialog.details(activity, ATTRIBUTES, STATS[classIndex], DESCRIPTIONS[classIndex], classIndex);
    }

    @Implementation
    protected void nativeStartEngine() {
        activity = realActivity;
        characters.clear();
        characters.add("Aramis");
        characters.add("Porthos");
        receive("entrega: escena de inicio de sesión");
        ParisLoginDialog.cache(servers());
        ParisLoginCinematic.showMenu(activity, true);
    }

    @Implementation
    protected static void nativeLoginAction(int action) {
        receive("nativeLoginAction " + action);
        if (action == 0) ParisLoginDialog.cache(servers());
    }

    @Implementation
    protected static void nativeLogin(String id, String password, int server) {
        receive("login " + id + " servidor " + server);
        showCharacters();
    }

    @Implementation
    protected static void nativeCharacterAction(int action) {
        receive("nativeCharacterAction " + action);
        if (action == 0) {
            ParisCharacterMenu.update(activity, 0);
            String track = new File(activity.getFilesDir(), TRACK).getPath();
            // What a device's media framework knows by itself, Robolectric's player is told.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(180_000, 0));
            ParisMusic.setVolume(7);
            ParisMusic.play(track);
            // The first map frame comes with the next frame the engine draws.
            new Handler(Looper.getMainLooper()).post(() -> ParisMapTransition.presented(activity));
        } else if (action == 1) {
            ParisCharacterCreateDialog.show(activity, CLASSES, CLASS_MASK, 0);
            details(0);
        } else if (action == 2 && !characters.isEmpty()) {
            characters.remove(characters.size() - 1);
            showCharacters();
        }
    }

    @Implementation
    protected static void nativeCreateCharacterAction(int action, String name) {
        receive("nativeCreateCharacterAction " + action + " " + name);
        if (action < CLASSES.length) {
            details(action);
        } else if (action >= 100) {
            if (action == 100) characters.add(name);
            showCharacters();
        }
    }

    @Implementation
    protected static void submitChat(int channel, String target, String text) {
        receive("chat " + channel + " [" + target + "] " + text);
    }

    @Implementation
    protected static void cancelChat() {
        receive("chat cancelado");
    }

    @Implementation
    protected static void compactText(String text) {
        receive("texto " + text);
    }

    @Implementation
    protected static void compactKey(int keyCode) {
        receive("tecla " + keyCode);
    }

    @Implementation
    protected static void parisUiClick() {
        receive("clic");
    }
}
