/*
 * Builds zip4j ZipParameters from the application's encryption and compression settings via
 * G5BothZip4jConverter. Alongside that are small helpers used around archiving: deciding whether a
 * password calls for encryption, mapping a compression level to a JDK Deflater level, a cached
 * one-time check for parallel zipping, and turning zip4j's unknown-compression-method error into
 * the application's own I/O exception. The builders that take a base ZipParameters work on a copy
 * of it, so only the named setting differs from the base.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime.utils;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipCompressionLevel;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEncryptionMethod;
import com.e1c.g5rt.appliedobjects.zip.runtime.IMessageList;
import com.e1c.g5rt.utils.common.collections.Pair;

import java.io.IOException;
import java.util.zip.Deflater;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public final class ZipUtils
{
	private ZipUtils() {}

	/**
	 * Null until the first isParallelZipAvailable call; volatile so that the double-checked lock
	 * below publishes the computed value to other threads.
	 */
	private static volatile Boolean isParallelZipAvailable = null;

	/**
	 * Sets encryption and compression from scratch; both arguments need an entry in the converter
	 * tables, since the looked-up pairs are dereferenced directly.
	 */
	public static ZipParameters constructZip4jParameterFrom(G5ZipEncryptionMethod g5ZipEncryptionMethod, G5ZipCompressionLevel g5ZipCompressionLevel)
	{
		Pair<EncryptionMethod, AesKeyStrength> zip4jEncryptionParameters = G5BothZip4jConverter.getEncryptionParametersFrom(g5ZipEncryptionMethod);
		Pair<CompressionMethod, CompressionLevel> zip4jCompressionParameters = G5BothZip4jConverter.getCompressionParamsFrom(g5ZipCompressionLevel);

		final ZipParameters parameters = new ZipParameters();
		parameters.setEncryptionMethod(zip4jEncryptionParameters.getFirst());
		parameters.setAesKeyStrength(zip4jEncryptionParameters.getSecond());
		parameters.setCompressionMethod(zip4jCompressionParameters.getFirst());
		parameters.setCompressionLevel(zip4jCompressionParameters.getSecond());
		return parameters;
	}

	/**
	 * Keeps the base's encryption settings and replaces only the method and level; for example
	 * NO_COMPRESSION gives STORE with a null level.
	 */
	public static ZipParameters constructZip4jParameterFrom(ZipParameters baseZip4jParameters, G5ZipCompressionLevel g5ZipCompressionLevel)
	{
		ZipParameters newZip4jParameters = new ZipParameters(baseZip4jParameters);
		Pair<CompressionMethod, CompressionLevel> compressionParams = G5BothZip4jConverter.getCompressionParamsFrom(g5ZipCompressionLevel);
		newZip4jParameters.setCompressionMethod(compressionParams.getFirst());
		newZip4jParameters.setCompressionLevel(compressionParams.getSecond());
		return newZip4jParameters;
	}

	/**
	 * A null method resets encryption to NONE and drops the key strength, so a base carrying AES
	 * settings yields unencrypted entries. Otherwise AES256, for example, sets AES with
	 * KEY_STRENGTH_256, and ZIP20 sets ZIP_STANDARD with a null strength.
	 */
	public static ZipParameters constructZip4jParameterFrom(ZipParameters baseZip4jParameters, @Nullable G5ZipEncryptionMethod encryptionMethod)
	{
		ZipParameters newZip4jParameters = new ZipParameters(baseZip4jParameters);
		if (encryptionMethod == null)
		{
			newZip4jParameters.setEncryptionMethod(EncryptionMethod.NONE);
			newZip4jParameters.setAesKeyStrength(null);
			return newZip4jParameters;
		}
		Pair<EncryptionMethod, AesKeyStrength> params = G5BothZip4jConverter.getEncryptionParametersFrom(encryptionMethod);
		newZip4jParameters.setEncryptionMethod(params.getFirst());
		newZip4jParameters.setAesKeyStrength(params.getSecond());
		return newZip4jParameters;
	}

	/**
	 * Returns {@code true} if encryption need
	 *
	 * @param encryptionMethod {@link G5ZipEncryptionMethod} encryption method
	 * @param password {@link String} password for encryption
	 * @return {@code boolean} true or false
	 */
	public static boolean isEncryptionNeed(@Nullable G5ZipEncryptionMethod encryptionMethod, @Nullable String password)
	{
		// Both conditions must hold: a method with a null or empty password gives false, and so
		// does a password with no method.
		return encryptionMethod != null && isEncryptionNeed(password);
	}

	/**
	 * Returns {@code true} if encryption need
	 *
	 * @param password {@link String} password for encryption
	 * @return {@code boolean} true or false
	 */
	public static boolean isEncryptionNeed(@Nullable String password)
	{
		return password != null && !password.isEmpty();
	}

	/**
	 * Returns true if multi-threaded ZIP archiving is available. This feature requires SeekableByteChannel to be present.
	 *
	 * @return true if multi-threaded ZIP archivation is available, false if not
	 */
	public static boolean isParallelZipAvailable()
	{
		// The outer check skips locking once the value is set; the inner one, under the class
		// lock, keeps two racing threads from both running the lookup.
		if (isParallelZipAvailable == null)
		{
			synchronized (ZipUtils.class)
			{
				if (isParallelZipAvailable == null)
				{
					try
					{
						// Only whether the class can be found matters; nothing is created from it.
						Class.forName("java.nio.channels.SeekableByteChannel");
						isParallelZipAvailable = true;
					}
					catch (ClassNotFoundException ignore)
					{
						isParallelZipAvailable = false;
					}
				}
			}
		}
		return isParallelZipAvailable;
	}

	/**
	 * Converts {@link G5ZipCompressionLevel G5ZipCompressionLevel} to JDK {@link java.util.zip.Deflater Deflater}` parameter.
	 *
	 * @param compressionLevel the compression level
	 * @return Deflater compression level constant value
	 */
	public static int convertToDeflaterCompressionLevel(G5ZipCompressionLevel compressionLevel)
	{
		int nativeCompressionLevel;
		// Maps onto the JDK 0 to 9 scale: NO_COMPRESSION gives 0, FASTEST and FAST both give 1
		// through fall-through, NORMAL gives 8 and MAXIMUM gives 9.
		switch (compressionLevel)
		{
			case NO_COMPRESSION:
				nativeCompressionLevel = Deflater.NO_COMPRESSION;
				break;
			case FASTEST:
				// силами этой библиотеки не получится достигнуть 0.10-0.19 компрессии
			case FAST:
				// и 0.20-0.39
				nativeCompressionLevel = Deflater.BEST_SPEED;
				break;
			case NORMAL:
				nativeCompressionLevel = 8;
				break;
			case MAXIMUM:
				nativeCompressionLevel = Deflater.BEST_COMPRESSION;
				break;
			default:
				throw new IllegalArgumentException("Invalid G5ZipCompressionLevel= " + compressionLevel.name());
		}
		return nativeCompressionLevel;
	}

	/**
	 * Only a zip4j ZipException of type UNKNOWN_COMPRESSION_METHOD is converted and thrown. Any
	 * other IOException returns normally, so the caller still has to handle or rethrow it.
	 */
	public static void throwIfUnknownCompressionMethod(IOException e)
	{
		if (e instanceof ZipException ze)
		{
			if (ze.getType() == ZipException.Type.UNKNOWN_COMPRESSION_METHOD)
			{
				throw new G5InputOutputException(IMessageList.MESSAGES.entry_reading_error_compression_method_not_supported());
			}
		}
	}
}
