package com.zalmeren.voxelmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import launcher.boot.Main;

/** Runs the launcher behind its mixin loader and keeps what it prints. */
public final class LauncherOutput {
    private LauncherOutput() {
    }

    /** The launcher's output for these steps in {@code gameDir}; once a JVM, as the mixin loader starts once. */
    public static List<String> launch(File gameDir, String... steps) throws Exception {
        PrintStream out = System.out;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(Stream.concat(Stream.of("--game-dir", gameDir.getPath()), Arrays.stream(steps)).toArray(String[]::new));
        } finally {
            System.setOut(out);
            Thread.currentThread().setContextClassLoader(context);
        }
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
