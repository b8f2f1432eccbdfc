/*
 * Performs client-side signing, hashing, key generation and key decoding for UAF authenticator
 * algorithm suites. Each integer suite or key-format code is mapped through UAFAlgSign or
 * UAFAlgkey, and the call falls back to the injected UAFClientCryptoService when a code is not
 * recognised. ECDSA work goes through freshly created Bouncy Castle providers, while RSA signing
 * and generation use the default JCA providers. Signatures and public keys come out in the byte
 * layouts the suites name: 64-byte r||s for raw ECDSA, 0x04||X||Y for raw EC keys, and
 * modulus||exponent or a DER sequence for RSA. Every public method delegates to the injected
 * service for unknown codes, so that field must be set before such calls.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.UAFRuntimeException;
import com.gmrz.uaf.crypto.CryptoConstants.UAFAlgSign;
import com.gmrz.uaf.crypto.CryptoConstants.UAFAlgkey;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

/**
 * Guice shares one instance, and the only instance state is the injected service field.
 */
@Singleton
public class UAFClientCryptoEngine {

    private static final Logger LOG = LogManager.getLogger(UAFClientCryptoEngine.class);

    // Register the Bouncy Castle provider
    static {
        // Runs once at class load and appends Bouncy Castle after the JDK providers, so calls that
        // name no provider still resolve to whichever installed provider is listed first for the
        // algorithm.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Fallback for codes that UAFAlgSign.from or UAFAlgkey.from map to null. It is a public field
     * filled by injection, so it stays null until Guice or a caller assigns it.
     */
    @Inject
    @Named(ClientConstants.UAF_TEST_CRYPTO_SERVICE)
    public UAFClientCryptoService uafClientCryptoService = null;

    /**
     * The ECDSA RAW suites give the 64-byte r||s form; the other suites give whatever the
     * provider's Signature yields for getSignatureAlgo().
     */
    public byte[] signBytes(PrivateKey privKey, byte[] data, int algoSuite)
        throws GeneralSecurityException, IOException  {

        UAFAlgSign uafAlgSign = UAFAlgSign.from(algoSuite);
        // A null mapping means the suite is outside the built-in enum, so the whole call,
        // including the output format, is handed to the injected service.
        if (uafAlgSign == null) {
            return uafClientCryptoService.signBytes(privKey, data, algoSuite);
        }

        switch(uafAlgSign) {
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
                return signBytesAndGenerateRAWECDSASignature(privKey, data, uafAlgSign);
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
                // Bouncy Castle, as for RAW: the JDK's own provider may not know secp256k1.
                Signature sig = Signature.getInstance(uafAlgSign.getSignatureAlgo(), new BouncyCastleProvider());
                sig.initSign(privKey);
                sig.update(data);
                return sig.sign();
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER:
                // Default provider here, unlike the EC branches; the padding scheme is whatever
                // getSignatureAlgo names for the suite.
                Signature sigR = Signature.getInstance(uafAlgSign.getSignatureAlgo());
                sigR.initSign(privKey);
                sigR.update(data);
                // No difference in DER or RAW, in final output.
                return sigR.sign();
            default:
                // Reached only for a UAFAlgSign constant not covered by these cases; it throws
                // rather than delegating to the service.
                throw new RuntimeException("Unsupported algorithm - " + algoSuite);
        }
    }

    /**
     * Signs with Bouncy Castle and wraps the result as a DER OCTET STRING: tag 0x04, a length,
     * then the signature bytes. A 70-byte signature therefore becomes 72 bytes.
     */
    private byte[] signBytesAndGenDEREncOctetStringSignature(PrivateKey privKey, byte[] data,
                                                             UAFAlgSign uafAlgSign)
        throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        Signature sig = Signature.getInstance(uafAlgSign.getSignatureAlgo(),
                                              new BouncyCastleProvider());
        sig.initSign(privKey);
        sig.update(data);
        byte[] rawSignature = sig.sign();
        // Wrap the signature in a DER octet string
        return (new DEROctetString(rawSignature)).getEncoded();
    }

    /**
     * Converts the DER SEQUENCE { INTEGER r, INTEGER s } that the provider emits into r and s as
     * fixed 32-byte big-endian halves, the layout the RAW suites expect.
     */
    private byte[] signBytesAndGenerateRAWECDSASignature(PrivateKey privKey, byte[] data,
                                                         UAFAlgSign uafAlgSign)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        Signature sig = null;
        Provider bcECDSAProvider = new BouncyCastleProvider();
        // Create a Signature object and initialize it with the private key
        sig = Signature.getInstance(uafAlgSign.getSignatureAlgo(), bcECDSAProvider);
        sig.initSign(privKey);
        sig.update(data);

        byte[] derSignature = sig.sign();
        ASN1Sequence sequence = ASN1Sequence.getInstance(derSignature);
        DERInteger r = (DERInteger) sequence.getObjectAt(0);
        DERInteger s = (DERInteger) sequence.getObjectAt(1);
        // Field size in bytes for secp256r1 and secp256k1
        int fieldSize = 32;

        // toByteArray gives minimal two's complement, so a value with its top bit set gains a
        // leading 0x00 (33 bytes), and a small value can be shorter than 32 bytes.
        // validateAndCopyBuffer normalises both cases.
        byte[] rB = r.getPositiveValue().toByteArray();
        byte[] sB = s.getPositiveValue().toByteArray();
        byte[] signature = new byte[2 * fieldSize];
        validateAndCopyBuffer(fieldSize, rB, "R buffer", signature, 0);
        validateAndCopyBuffer(fieldSize, sB, "S buffer", signature, fieldSize);
        LOG.debug("Computed RAW signature  - " + Arrays.toString(signature));
        return signature;
    }

    /**
     * Writes buffer right-aligned into signature[destPos, destPos+fieldSize). The bytes in front
     * stay as they were, so the target must start zeroed for the padding to be zeros; a new array
     * meets this.
     */
    private void validateAndCopyBuffer(int fieldSize, byte[] buffer,
                                       String logPrefix, byte[] signature, int destPos) {
        LOG.debug(logPrefix + "length(" + buffer.length + ") - " + Arrays.toString(buffer));
        int offset = 0;
        // Accepted lengths are up to fieldSize+1, and fieldSize+1 only with a 0x00 sign byte. With
        // fieldSize 32, a 33-byte buffer starting 0x00 copies 32 bytes to destPos, and a 31-byte
        // buffer copies to destPos+1, leaving one zero in front.
        if (buffer.length > fieldSize + 1 ||
            (buffer.length == fieldSize + 1 && buffer[0] != 0)) {
            String errorMessage = logPrefix + " of generated signature is of wrong size - " + buffer.length;
            LOG.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        } else if (buffer.length == fieldSize + 1) {
            // Skip the leading sign byte
            offset = 1;
        }

        // Shorter values are left-padded with zeros
        int length = buffer.length - offset;
        System.arraycopy(buffer, offset, signature, destPos + fieldSize - length, length);
    }

    public byte[] hash(byte[] data, int algoSuite) throws GeneralSecurityException{
        UAFAlgSign uafAlgSign = UAFAlgSign.from(algoSuite);
        if (uafAlgSign == null) {
            return uafClientCryptoService.hash(data, algoSuite);
        }

        try {
            // Every built-in suite names SHA-256, so any recognised suite gets the same digest;
            // only unknown suites reach the service.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The trace is printed and the same exception is rethrown, so callers still receive it
            // unchanged.
            e.printStackTrace();
            throw e;
        }
    }

    public KeyPair generateKeyPair(int algoSuite) throws GeneralSecurityException {

        UAFAlgSign uafAlgSign = UAFAlgSign.from(algoSuite);
        if (uafAlgSign == null) {
            return uafClientCryptoService.generateKeyPair(algoSuite);
        }

        // RAW and DER variants of a suite yield identical keys. The r1 suites use secp256r1, the
        // k1 suites use secp256k1, and all four RSA suites share one generator.
        switch(uafAlgSign) {
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
                return generateECDSAKeyPair("secp256r1");
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
                return generateECDSAKeyPair("secp256k1");
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER:
                return generateRSAKeyPair(algoSuite);
            default:
                throw new RuntimeException("Unsupported algorithm - " + algoSuite);
        }
    }

    public PrivateKey getPrivateKey(byte[] privKey, int algoSuite) throws GeneralSecurityException {

        UAFAlgSign uafAlgSign = UAFAlgSign.from(algoSuite);
        if (uafAlgSign == null) {
            return uafClientCryptoService.getPrivateKey(privKey, algoSuite);
        }

        switch(uafAlgSign) {
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
                // Both curves decode through the generic EC factory because a PKCS#8 EC encoding
                // carries its own curve parameters.
                return getPrivkeyFromPKCS8Encoded(privKey, "EC");
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW:
            case UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER:
                return getPrivkeyFromPKCS8Encoded(privKey, "RSA");
            default:
                throw new RuntimeException("Unsupported algorithm - " + algoSuite);
        }
    }

    /**
     * pubKey is an X.509 SubjectPublicKeyInfo encoding. keyFormat chooses the output layout, and
     * algoSuite is used only to pick the curve for raw EC keys. If either code is unknown, the
     * whole call goes to the service.
     */
    public byte[] getPublicKey(byte[] pubKey, int algoSuite, int keyFormat)
        throws GeneralSecurityException {

        UAFAlgSign uafAlgSign = UAFAlgSign.from(algoSuite);
        UAFAlgkey uafAlgKey = UAFAlgkey.from(keyFormat);
        if (uafAlgSign == null || uafAlgKey == null) {
            return uafClientCryptoService.getPublicKey(pubKey, algoSuite, keyFormat);
        }

        switch(uafAlgKey) {
            case UAF_ALG_KEY_ECC_X962_RAW:
                return getRawECDSAPubKey(pubKey, getCurveName(uafAlgSign, uafAlgKey));
            case UAF_ALG_KEY_ECC_X962_DER:
                // Decoding and then calling getEncoded returns the key's standard X.509 encoding,
                // as produced by the default provider.
                return getPubkeyfromX509Encoded(pubKey, uafAlgKey.getKeyAlgo()).getEncoded();
            case UAF_ALG_KEY_RSA_2048_PSS_RAW:
                return getRawRSAPubkeyfromX509Encoded(pubKey, uafAlgKey.getKeyAlgo());
            case UAF_ALG_KEY_RSA_2048_PSS_DER:
                return getDerRSAPubkeyfromX509Encoded(pubKey, uafAlgKey.getKeyAlgo());
            default:
                throw new RuntimeException("Unsupported key format - " + keyFormat);
        }
    }

    /**
     * An RSA suite paired with a raw EC key format falls to default and throws the unchecked
     * UAFRuntimeException instead of producing a key.
     */
    private String getCurveName(UAFAlgSign uafAlgSign, UAFAlgkey uafAlgKey) {
        switch(uafAlgSign) {

            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
                return "secp256r1";
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
                return "secp256k1";
            default:
                String errorMessage = "Invalid authentication algorithm - " + uafAlgSign.getSuite() +
                                      " paired with public key format - " + uafAlgKey.getFormat();
                LOG.error(errorMessage);
                throw new UAFRuntimeException(errorMessage);
        }
    }

    private byte[] getRawECDSAPubKey(byte[] pubKey, String curveName)
        throws NoSuchAlgorithmException, InvalidKeySpecException{

        PublicKey publicKey = null;

        // The explicit Bouncy Castle provider is what makes the BCECPublicKey cast below hold.
        Provider bcECDSAProvider = new BouncyCastleProvider();
        KeyFactory factory = KeyFactory.getInstance("EC", bcECDSAProvider);
        KeySpec keySpec = new X509EncodedKeySpec(pubKey);
        publicKey = factory.generatePublic(keySpec);
        // Raw public Key needed is in form x,y
        BCECPublicKey ecPublicKey = (BCECPublicKey)publicKey;
        return encodeECPublicKey(ecPublicKey);
    }

    private byte[] encodeECPublicKey(BCECPublicKey pubKey) {
        // Encoded as 0x04 || X || Y from the affine coordinates of the public point.

        int keyLengthBytes = pubKey.getParams().getOrder().bitLength() / 8;
        // The width comes from the group order's bit length: 256 / 8 = 32 for both supported
        // curves, so the buffer is 65 bytes.
        byte[] publicKeyEncoded = new byte[2*keyLengthBytes+1];

        // UN-COMPRESSED point indication
        publicKeyEncoded[0] = 0x4;

        validateAndCopyCoordinate(pubKey.getW().getAffineX(), keyLengthBytes, publicKeyEncoded, 1,
                                  "X Coordinate");
        validateAndCopyCoordinate(pubKey.getW().getAffineY(), keyLengthBytes, publicKeyEncoded,
                                  1 + keyLengthBytes, "Y Coordinate");

        return publicKeyEncoded;
    }

    private void validateAndCopyCoordinate(BigInteger coordinate, int keyLengthBytes,
                                           byte[] publicKeyEncoded, int offset, String logPrefix) {

        byte[] coordinateBA = coordinate.toByteArray();
        LOG.debug(logPrefix + " encoded - " + coordinate.toString()  + " , length - " + coordinateBA.length);
        // Same size rule as validateAndCopyBuffer: a 33-byte value loses its 0x00 sign byte, and
        // up to 32 bytes are right-aligned. For example, a 31-byte X lands at offset+1 onward, and
        // publicKeyEncoded[offset] stays 0.
        if (coordinateBA.length > keyLengthBytes + 1
            || (coordinateBA.length == keyLengthBytes + 1 && coordinateBA[0] != 0)) {
            String errorMessage = logPrefix + " of EC public key has wrong size.";
            LOG.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        } else if (coordinateBA.length == keyLengthBytes + 1) {
            System.arraycopy(coordinateBA, 1, publicKeyEncoded, offset, keyLengthBytes);
        } else {
            // Left padding - Decoder needs to do left padding as well
            System.arraycopy(coordinateBA, 0, publicKeyEncoded, offset + keyLengthBytes - coordinateBA.length, coordinateBA.length);
        }
    }

    private KeyPair generateECDSAKeyPair(String curve) throws GeneralSecurityException {

        // The table lookup resolves both curve names used by generateKeyPair, and the resulting
        // spec is what the Bouncy Castle EC generator is initialised with.
        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(curve);

        Provider bcECDSAProvider = new BouncyCastleProvider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bcECDSAProvider);
        g.initialize(ecSpec, SecureRandom.getInstance("SHA1PRNG"));
        return g.generateKeyPair();
    }

    private KeyPair generateRSAKeyPair(Integer algoSuite) throws GeneralSecurityException {

        KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
        // Every RSA suite gets a 2048-bit modulus, which matches the 256-byte modulus width that
        // getRawRSAPubkeyfromX509Encoded expects.
        keygen.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        return keygen.generateKeyPair();
    }

    private PrivateKey getPrivkeyFromPKCS8Encoded(byte[] pcks8Encoded,
                                                  String algo) throws GeneralSecurityException {

        PrivateKey privKey = null;

        Provider bcECDSAProvider = new BouncyCastleProvider();
        // Bouncy Castle decodes the PKCS#8 bytes for both "EC" and "RSA"; malformed or mismatched
        // input surfaces as InvalidKeySpecException from generatePrivate.
        KeyFactory factory = KeyFactory.getInstance(algo, bcECDSAProvider);
        KeySpec keySpec = new PKCS8EncodedKeySpec(pcks8Encoded);
        privKey = factory.generatePrivate(keySpec);

        return privKey;
    }

    private PublicKey getPubkeyfromX509Encoded(byte[] x509Encoded, String algo)
        throws GeneralSecurityException {

        PublicKey pubKey = null;

        // Uses the default provider lookup, unlike the private-key path; algo comes from
        // UAFAlgkey.getKeyAlgo.
        KeyFactory factory = KeyFactory.getInstance(algo);
        KeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
        pubKey = factory.generatePublic(keySpec);

        return pubKey;
    }

    /**
     * The output is the modulus as exactly 256 big-endian bytes followed by the exponent's minimal
     * bytes. For example, exponent 65537 encodes as 01 00 01, giving 259 bytes.
     */
    private byte[] getRawRSAPubkeyfromX509Encoded(byte[] pubKey, String algo)
        throws GeneralSecurityException {

        RSAPublicKey rsaPublicKey = (RSAPublicKey) getPubkeyfromX509Encoded(pubKey, algo);

        BigInteger n = rsaPublicKey.getModulus();
        byte[] nba = n.toByteArray();

        BigInteger e = rsaPublicKey.getPublicExponent();
        byte[] eba = e.toByteArray();

        // RSA 2048, key bytes is 256B
        byte[] publicKeyEncoded = new byte[256 + eba.length];

        LOG.debug("Encoded N({}) - {}", nba.length, Arrays.toString(nba));
        LOG.debug("Encoded E({}) - {}", eba.length, Arrays.toString(eba));

        // A full 2048-bit modulus has its top bit set, so toByteArray yields 257 bytes with a
        // leading 0x00 that is dropped here; a 256-byte array is copied as is.
        if (nba.length > 257 || (nba.length == 257 && nba[0] != 0)) {
            String errorMessage = "Modulus of RSA public key has wrong size.";
            LOG.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        } else if (nba.length == 257) {
            System.arraycopy(nba, 1, publicKeyEncoded, 0, 256);
        } else {
            System.arraycopy(nba, 0, publicKeyEncoded, 0, 256);
        }

        System.arraycopy(eba, 0, publicKeyEncoded, 256, eba.length);

        return publicKeyEncoded;
    }

    /**
     * Returns DER SEQUENCE { INTEGER modulus, INTEGER exponent }, the PKCS#1 RSAPublicKey
     * structure, with no algorithm identifier around it.
     */
    private byte[] getDerRSAPubkeyfromX509Encoded(byte[] pubKey, String keyAlgo)
        throws GeneralSecurityException {

        RSAPublicKey rsaPublicKey = (RSAPublicKey) getPubkeyfromX509Encoded(pubKey, keyAlgo);

        // create the ASN1Sequence object
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(rsaPublicKey.getModulus()));
        v.add(new DERInteger(rsaPublicKey.getPublicExponent()));

        try {
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            // The encoding IOException is rewrapped so callers only handle
            // GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }
    }
}
