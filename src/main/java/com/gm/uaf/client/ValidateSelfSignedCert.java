package com.gm.uaf.client;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command-line check. It loads a JKS keystore, tests whether the alias's certificate is
 * self-signed, then validates it with PKIX using that same certificate as the only trust anchor.
 */
class ValidateSelfSignedCert {
    /**
     * Utility main method. Validates the Self-Signed Certificate obtained from a key store
     * 
     * @param args
     */
    public static void main(String[] args) {

        try {

            // Expects exactly three arguments: keystore path, password and alias.
            if (args.length != 3) {
                throw new Exception("ValidateCert keystore password alias");
            }

            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(args[0])) {
                ks.load(in, args[1].toCharArray());
            }
            // For a key entry this is the first certificate of its chain.
            Certificate cert = ks.getCertificate(args[2]);
            try {
                // A certificate that is not X.509 skips the self-signed test.
                if (cert instanceof X509Certificate) {
                    isSelfSigned((X509Certificate) cert);
                }
            } catch (Exception e) {
                // A failed signature check is reported, but validation still continues.
                System.out.println("Certificate is not self signed" + cert.getType());
            }

            // build the certPath from a List<Certificate>
            // or a List<X509Certificate>.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List certList = new ArrayList();
            certList.add(cert);
            CertPath certPath = cf.generateCertPath(certList);
            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

            // Trusting the alias's own certificate means the path is checked against itself alone.
            TrustAnchor anchor = new TrustAnchor((X509Certificate) ks.getCertificate(args[2]), null);
            PKIXParameters params = new PKIXParameters(Collections
                    .singleton(anchor));
            // disable CRL checking since we are not supplying any CRLs
            params.setRevocationEnabled(false);
            try {
                // On failure, the index of the rejected certificate and the reason are printed.
                // Success prints nothing.
                PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv
                        .validate(certPath, params);

                result.getPolicyTree();
                result.getPublicKey();

            } catch (CertPathValidatorException cpve) {
                System.out.println("Validation failure, cert["
                        + cpve.getIndex() + "] :"
                        + cpve.getMessage());
            }

        } catch (Exception e) {
            // Any other error prints a stack trace. The program still ends normally.
            e.printStackTrace();
        }
    }

    /**
     * Test Certificate type self-signed.
     * 
     * @param cert
     *            Certificate
     * @return true: Self signed
     * @throws Exception
     *             Exception during call to verify.
     */
    public static boolean isSelfSigned(X509Certificate cert)
            throws Exception {
        // verify throws when the signature does not check against the certificate's own key, so
        // this method never returns false.
        PublicKey pubKey = cert.getPublicKey();
        cert.verify(pubKey);
        return true;
    }
}
