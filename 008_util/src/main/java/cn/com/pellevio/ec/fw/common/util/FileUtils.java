/*
 * Creates temporary files with a random UUID as the name prefix and fills them from input streams,
 * wrapping each IOException in the unchecked SystemException. The copyToTemp methods first create
 * the empty temp file and then copy into it, so the copy has to replace a file that already
 * exists.
 */
package cn.com.pellevio.ec.fw.common.util;

import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public final class FileUtils {
    
    private FileUtils() {
    }

    public static File createTemp(final String suffix) {
        try {
            // A null suffix, as passed by copyToTemp(InputStream), makes File.createTempFile use
            // ".tmp".
            return File.createTempFile(UUID.randomUUID().toString(), suffix);
        } catch (IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    public static File createTemp(final String suffix, final File directory) {
        try {
            // A null directory means the default system temp directory.
            return File.createTempFile(UUID.randomUUID().toString(), suffix, directory);
        } catch (IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    public static File copyToTemp(final InputStream input, final String suffix, final File directory) {
        File tempFile = createTemp(suffix, directory);
        copy(input, tempFile);
        return tempFile;
    }

    public static File copyToTemp(final InputStream input) {
        File tempFile = createTemp(null);
        copy(input, tempFile);
        return tempFile;
    }

    public static void copy(final InputStream input, final File target) {
        try {
            // REPLACE_EXISTING is needed because createTemp has already made the target file;
            // without it, Files.copy would throw FileAlreadyExistsException. The stream is read to
            // its end but not closed here.
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }
}
