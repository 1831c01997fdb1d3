/*
 * Static elliptic-curve and AES helpers. Key pairs from getKeyPair, or public keys rebuilt from
 * X.509 bytes, feed generateECDHSecret. That produces a shared secret whose first 32 bytes serve
 * as the key for encryptWithAES and decryptWithAES. The same key types serve makeSignature and
 * verifySignature with SHA256withECDSA. Generators, agreements, key factories and signatures come
 * from the shared Bouncy Castle provider, while the AES ciphers come from the default JCA
 * providers.
 */
package com.peldavo.p2p.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptionUtil {

	/**
	 * One provider instance is passed directly to getInstance, so it need not be registered with
	 * Security.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();

	private static BouncyCastleProvider bouncyCastleProvider = BOUNCY_CASTLE_PROVIDER;


	/**
	 * Builds a fresh generator on each call, seeded with a new SecureRandom; the spec names the
	 * curve, such as secp521r1.
	 */
	public static KeyPair getKeyPair(final String algorithm, final ECGenParameterSpec initializer) throws
			InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
		final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, bouncyCastleProvider);
		keyPairGenerator.initialize(initializer, new SecureRandom());
		return keyPairGenerator.generateKeyPair();
	}

	public static KeyAgreement getECDHKeyAgreement(final Key key) throws
			InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH", bouncyCastleProvider);
		keyAgree.init(key);
		return keyAgree;
	}

	/**
	 * With lastPhase true, doPhase finishes a two-party exchange in one step; generateSecret then
	 * resets the agreement, so the same agreement can serve another peer.
	 */
	public static byte[] generateECDHSecret(final KeyAgreement keyAgreement, final Key publicKey) throws
			InvalidKeyException {
		keyAgreement.doPhase(publicKey, true);
		return keyAgreement.generateSecret();
	}

	/**
	 * Gives the same result as the other overload, but creates a new agreement on every call.
	 */
	public static byte[] generateECDHSecret(final Key privateKey, final Key publicKey) throws
			InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		final KeyAgreement keyAgreement = getECDHKeyAgreement(privateKey);
		keyAgreement.doPhase(publicKey, true);
		return keyAgreement.generateSecret();
	}

	/**
	 * Only the first 32 bytes of secret form an AES-256 key, so a shorter secret throws
	 * IllegalArgumentException. The IV must be 16 bytes, and padding rounds the output up to the
	 * next multiple of 16, so 20 bytes become 32.
	 */
	public static byte[] encryptWithAES(byte[] secret, byte[] initialVector, byte[] encryptingObject) throws
			NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		SecretKey aesKey = new SecretKeySpec(secret, 0, 32, "AES");
		IvParameterSpec ivspec = new IvParameterSpec(initialVector);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivspec);
		return cipher.doFinal(encryptingObject);
	}

	/**
	 * Needs the same key prefix and IV used to encrypt; a wrong key usually raises
	 * BadPaddingException, while a wrong IV only garbles the first 16-byte block.
	 */
	public static byte[] decryptWithAES(byte[] secret, byte[] initialVector, byte[] encryptedObject) throws
			NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		SecretKey aesKey = new SecretKeySpec(secret, 0, 32, "AES");
		IvParameterSpec ivspec = new IvParameterSpec(initialVector);
		cipher.init(Cipher.DECRYPT_MODE, aesKey, ivspec);
		return cipher.doFinal(encryptedObject);
	}

	/**
	 * Decodes an X.509 SubjectPublicKeyInfo encoding, as returned by PublicKey.getEncoded, into a
	 * key for generateECDHSecret.
	 */
	public static PublicKey generateECDHPublicKeyFromBytes(byte[] keyBytes) throws
			NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance("ECDH", bouncyCastleProvider);
		return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/**
	 * Decodes the same encoding through the ECDSA factory, giving a key for verifySignature.
	 */
	public static PublicKey generateECDSAPublicKeyFromBytes(byte[] keyBytes) throws
			NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", bouncyCastleProvider);
		return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/**
	 * Signs the UTF-8 bytes of the text; verification needs the identical string.
	 */
	public static byte[] makeSignature(PrivateKey privateKey, String signText) throws
			SignatureException, UnsupportedEncodingException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException {
		Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", bouncyCastleProvider);
		ecdsaSign.initSign(privateKey);
		ecdsaSign.update(signText.getBytes("UTF-8"));
		return ecdsaSign.sign();
	}

	/**
	 * Returns false when the signature does not match; malformed signature bytes may throw
	 * SignatureException instead.
	 */
	public static boolean verifySignature(PublicKey publicKey, byte[] signature, String verifiedString) throws
			SignatureException, UnsupportedEncodingException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException {
		Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA", bouncyCastleProvider);
		ecdsaVerify.initVerify(publicKey);
		ecdsaVerify.update(verifiedString.getBytes("UTF-8"));
		return ecdsaVerify.verify(signature);
	}

	/**
	 * Generates a secp521r1 pair, re-encodes both keys, signs a fixed string and prints whether it
	 * verifies; exceptions are only printed.
	 */
	@SuppressWarnings("unused")
	public static void ecdsaSignatureTest() {
		try {
			KeyPair keyPair = getKeyPair("ECDSA", new ECGenParameterSpec("secp521r1"));
			KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", bouncyCastleProvider);

			// Get pair
			PublicKey publicKey = keyFactory.generatePublic(
					new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
			PrivateKey privateKey = keyFactory.generatePrivate(
					new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()));

			System.out.println("Public Key for node 1 : " + publicKey);
			System.out.println("Private Key for node 2 : " + privateKey);

			byte[] signature = makeSignature(privateKey, "upnp");
			System.out.println("signature from 'upnp' : " + signature.toString());
			System.out.println(verifySignature(publicKey, signature, "upnp"));
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException |
				UnsupportedEncodingException | SignatureException | InvalidKeyException | InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}
}
