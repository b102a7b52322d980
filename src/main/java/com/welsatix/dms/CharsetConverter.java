/*
 * Re-encodes every file with a given name across a directory tree, from one charset to another,
 * and does so once per tree. The one-argument convert writes a marker file under the settings
 * folder and then converts each table file from cp1251 to UTF-8. Because the marker exists, later
 * calls return at once and already converted files are not decoded a second time.
 */
package com.welsatix.dms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

public class CharsetConverter {
    private static final String TABLE_FILE = "!TABLE!.txt";
    public static void convert(final File root, final String fileName, final Charset from, final Charset to) throws IOException {
        Logger.getLogger(CharsetConverter.class).info("Converting files to UTF-8.");
        // convert file
        File table = new File(root, fileName);
        File newTable =  new File(root, fileName + ".new");
        // Writes to a sibling ".new" file first and then moves it over the original, so the
        // original is only replaced after the full copy is written.
        if (table.exists()) {
            try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(table), from));
                    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newTable), to))) {
                int ch;
                // Copies one character at a time; the buffered reader and writer keep this from
                // reaching the disk on every character.
                while ((ch = reader.read()) != -1)
                    writer.write(ch);
            }
            Files.move(newTable.toPath(), table.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // convert subdirectories
        File[] subdirs = root.listFiles();
        if (subdirs == null)
            return;
        // Every subfolder is visited, including the settings folder, and a folder without the file
        // is still searched further down.
        for (File file : subdirs) {
            if (file.isDirectory())
                convert(file, fileName, from, to);
        }
    }

    public static void convert(final File root) throws IOException {
        File settingsDir = new File(root, "!SETTINGS!");
        if (!settingsDir.exists() || !settingsDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            settingsDir.mkdirs();
        }
        File encodingFile = new File(settingsDir, "encoding.txt");
        if (encodingFile.exists())
            return;
        PrintWriter writer = new PrintWriter(encodingFile);
        writer.println("utf-8");
        writer.close();
        convert(root, TABLE_FILE, Charset.forName("cp1251"), Charset.forName("utf-8"));
    }
}
