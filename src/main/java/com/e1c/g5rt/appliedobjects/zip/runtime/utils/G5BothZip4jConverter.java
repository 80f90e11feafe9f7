/*
 * Maps the application's zip encryption and compression settings to the zip4j enum pairs that
 * ZipParameters needs, using two immutable tables filled once when the class loads. Callers look
 * up a G5 value and get back a pair. The pair's second element is null where zip4j needs no
 * sub-setting, as with STORE compression or standard zip encryption.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime.utils;

import com.e1c.g5rt.appliedobjects.zip.common.G5ZipCompressionLevel;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEncryptionMethod;
import com.e1c.g5rt.utils.common.collections.Pair;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public final class G5BothZip4jConverter
{
	private static final BiMap<G5ZipEncryptionMethod, Pair<EncryptionMethod, AesKeyStrength>> ENCRYPTION_METHOD_G5_TO_ZIP4J;
	private static final BiMap<G5ZipCompressionLevel, Pair<CompressionMethod, CompressionLevel>> COMPRESSION_METHODS_AND_LEVELS;

	private G5BothZip4jConverter()
	{
	}

	/**
	 * Guava's ImmutableBiMap builder throws on build if two keys collide, or two values collide
	 * under Pair's equality, so each new entry added here must map to a distinct pair.
	 */
	static
	{
		// 	compression methods and levels
		ImmutableBiMap.Builder<G5ZipCompressionLevel, Pair<CompressionMethod, CompressionLevel>> builderToZip4j = new ImmutableBiMap.Builder<>();
		// STORE takes no deflate level, so the level slot stays null; further down, MAXIMUM is
		// paired with ULTRA, zip4j's highest deflate level.
		builderToZip4j.put(G5ZipCompressionLevel.NO_COMPRESSION, new Pair<>(CompressionMethod.STORE, null));
		builderToZip4j.put(G5ZipCompressionLevel.FASTEST, new Pair<>(CompressionMethod.DEFLATE, CompressionLevel.FASTEST));
		builderToZip4j.put(G5ZipCompressionLevel.FAST, new Pair<>(CompressionMethod.DEFLATE, CompressionLevel.FAST));
		builderToZip4j.put(G5ZipCompressionLevel.NORMAL, new Pair<>(CompressionMethod.DEFLATE, CompressionLevel.NORMAL));
		builderToZip4j.put(G5ZipCompressionLevel.MAXIMUM, new Pair<>(CompressionMethod.DEFLATE, CompressionLevel.ULTRA));
		COMPRESSION_METHODS_AND_LEVELS = builderToZip4j.build();

		// encryption methods
		ImmutableBiMap.Builder<G5ZipEncryptionMethod, Pair<EncryptionMethod, AesKeyStrength>> encryptionBuilderToZip4j = new ImmutableBiMap.Builder<>();
		// Both AES entries share EncryptionMethod.AES and differ only in key strength, which is
		// what keeps their value pairs distinct in the bimap.
		encryptionBuilderToZip4j.put(G5ZipEncryptionMethod.AES128, new Pair<>(EncryptionMethod.AES, AesKeyStrength.KEY_STRENGTH_128));
		encryptionBuilderToZip4j.put(G5ZipEncryptionMethod.AES256, new Pair<>(EncryptionMethod.AES, AesKeyStrength.KEY_STRENGTH_256));
		encryptionBuilderToZip4j.put(G5ZipEncryptionMethod.ZIP20, new Pair<>(EncryptionMethod.ZIP_STANDARD, null));
		ENCRYPTION_METHOD_G5_TO_ZIP4J = encryptionBuilderToZip4j.build();
	}

	/**
	 * Returns null for a value that has no entry in the table, so callers that dereference the
	 * pair depend on every G5 method being listed here.
	 */
	public static Pair<EncryptionMethod, AesKeyStrength> getEncryptionParametersFrom(G5ZipEncryptionMethod g5ZipEncryptionMethod)
	{
		return ENCRYPTION_METHOD_G5_TO_ZIP4J.get(g5ZipEncryptionMethod);
	}

	public static Pair<CompressionMethod, CompressionLevel> getCompressionParamsFrom(G5ZipCompressionLevel g5ZipCompressionLevel)
	{
		return COMPRESSION_METHODS_AND_LEVELS.get(g5ZipCompressionLevel);
	}
}
