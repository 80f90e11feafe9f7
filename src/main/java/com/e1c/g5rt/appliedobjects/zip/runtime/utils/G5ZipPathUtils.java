package com.e1c.g5rt.appliedobjects.zip.runtime.utils;

import com.e1c.annotations.Nullable;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.compress.archivers.zip.GeneralPurposeBit;

/**
 * Utility class for work with paths inside zip file.
 */
public final class G5ZipPathUtils
{
	private static final String UNIX_SEPARATOR = "/";
	private static final String WIN_SEPARATOR = "\\";
	/**
	 * Cp437 maps every byte to a character, so encoding a Cp437-decoded name back gives its
	 * original bytes. Those bytes are then read as Cp866.
	 */
	private static final Charset ZIP_STANDARD_CHARSET = Charset.forName("Cp437");
	private static final Charset EXTENDED_ZIP_DEFAULT_CHARSET = Charset.forName("Cp866");

	private G5ZipPathUtils()
	{
	}

	/**
	 * Get path from ZipEntry with needed encoding
	 *
	 * @param fileName    - absolute name retrieved from ZipEntry
	 * @param flagBytes   - flag bytes retrieved from ZipEntry
	 * @return path with needed encoding
	 */
	public static String getFullPathWithEncoding(String fileName, @Nullable byte[] flagBytes)
	{
		// Without flag bytes the name is returned unchanged.
		if (flagBytes != null)
		{
			// Reads two flag bytes from offset 0, so flagBytes needs at least two bytes.
			final GeneralPurposeBit generalPurposeBit = GeneralPurposeBit.parse(flagBytes, 0);
			// With the UTF-8 flag (bit 11) set, the name is already decoded correctly.
			if (generalPurposeBit.usesUTF8ForNames())
			{
				return fileName;
			}
			else
			{
				return new String(fileName.getBytes(ZIP_STANDARD_CHARSET), EXTENDED_ZIP_DEFAULT_CHARSET);
			}
		}
		else
		{
			return fileName;
		}
	}

	/**
	 * Converts path to operation system compatible path
	 *
	 * @param path        path with "/" or "\" separators
	 * @param flagBytes   - flag bytes retrieved from ZipEntry
	 *
	 * @return path with system separator
	 */
	public static String canonize(String path, @Nullable byte[] flagBytes)
	{
		path = getFullPathWithEncoding(path, flagBytes);
		// On Unix "a\b/c" becomes "a/b/c". On Windows the first replace changes nothing.
		return path.replace(WIN_SEPARATOR, File.separator).replace(UNIX_SEPARATOR, File.separator);
	}

	public static String canonize(String p_path)
	{
		return p_path.replace(WIN_SEPARATOR, File.separator).replace(UNIX_SEPARATOR, File.separator);
	}

	/**
	 * Converts path from operation system compatible path to unix style path
	 *
	 * @param path separators
	 * @return path with separator
	 */
	public static String toUnixStyle(String path)
	{
		return path.replace(WIN_SEPARATOR, UNIX_SEPARATOR);
	}

	public static String getFileName(String p_path, @Nullable byte[] flagBytes)
	{
		String canonicalPath = canonize(p_path, flagBytes);
		// Guava splits the name with the platform separator, so the path is canonized first.
		// Without an extension no "." is added: "dir/readme" gives "readme" and "dir/a.tar.gz"
		// gives "a.tar.gz".
		if (Files.getFileExtension(canonicalPath).isEmpty())
		{
			return Files.getNameWithoutExtension(canonicalPath);
		}
		else
		{
			return Files.getNameWithoutExtension(canonicalPath) + "." + Files.getFileExtension(canonicalPath);
		}
	}

	public static String getFileName(String p_path)
	{
		// Same as canonize(p_path), with no re-encoding of the name.
		String canonicalPath = p_path.replace(WIN_SEPARATOR, File.separator).replace(UNIX_SEPARATOR, File.separator);
		if (Files.getFileExtension(canonicalPath).isEmpty())
		{
			return Files.getNameWithoutExtension(canonicalPath);
		}
		else
		{
			return Files.getNameWithoutExtension(canonicalPath) + "." + Files.getFileExtension(canonicalPath);
		}
	}

	public static String getBaseName(String p_path, @Nullable byte[] flagBytes)
	{
		String canonicalPath = canonize(p_path, flagBytes);
		return Files.getNameWithoutExtension(canonicalPath);
	}

	public static String getExtension(String p_path, @Nullable byte[] flagBytes)
	{
		String canonicalPath = canonize(p_path, flagBytes);
		return Files.getFileExtension(canonicalPath);
	}

	/**
	 * Removes at most one separator, so "//a" gives "/a".
	 */
	public static String deleteFirstSeparator(String p_path)
	{
		if (p_path.startsWith(WIN_SEPARATOR))
		{
			return p_path.substring(1);
		}
		else if (p_path.startsWith(UNIX_SEPARATOR))
		{
			return p_path.substring(1);
		}
		else
		{
			return p_path;
		}
	}

	/**
	 * Removes at most one trailing separator.
	 */
	public static String deleteLastSeparator(String path)
	{
		if (path.endsWith(WIN_SEPARATOR) || path.endsWith(UNIX_SEPARATOR))
		{
			return path.substring(0, path.length() - 1);
		}
		else
		{
			return path;
		}
	}
}
