package com.ca.codesv.protocols.transaction.export;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * File and name helpers of DSL export and upload.
 */
public final class ExportUtils {

    private ExportUtils() {
    }

    public static String combinePaths(String... parts) {
        return Paths.get("", parts).toString();
    }

    /**
     * Makes the directory if it is missing, emptying it first when asked.
     *
     * @return its absolute path
     */
    public static String createStubDirectory(String path, boolean clean) {
        File directory = new File(path);
        try {
            if (clean && directory.isDirectory()) {
                FileUtils.cleanDirectory(directory);
            }
            FileUtils.forceMkdir(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Export directory " + path + " could not be made", e);
        }
        return directory.getAbsolutePath();
    }

    /**
     * Deletes the files of the directory that already hold this DSL.
     */
    public static void deleteDuplicateStubs(String directory, String dsl) {
        File[] files = new File(directory).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            try {
                if (dsl.equals(FileUtils.readFileToString(file, StandardCharsets.UTF_8))) {
                    FileUtils.delete(file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Stub " + file + " could not be checked", e);
            }
        }
    }

    /**
     * The name depends on the DSL alone, so the same transaction is always written to one file.
     */
    public static String createDslFileName(String dsl) {
        return "dsl-" + Hashing.sha256().hashString(dsl, StandardCharsets.UTF_8).toString().substring(0, 16) + ".json";
    }

    public static String getNameForUpload(String method, String path, int status) {
        return method + " " + path + " " + status;
    }
}
