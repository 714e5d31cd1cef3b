/*
 * Opens the path as a zip archive and takes the first META-INF entry whose upper-cased name ends
 * in .RSA, .DSA or .EC. It returns the SHA-1 of the first certificate in that entry, Base64
 * encoded.
 */
package com.zallezo.vpos.common;

import android.util.Base64;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// APK 서명 인증서의 SHA-1 값을 MainActivity와 같은 Base64 형식으로 구한다
public class APKCertExtractor {

	public String execute(String path) {
		try (ZipFile apk = new ZipFile(path)) {
			Enumeration<? extends ZipEntry> entries = apk.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().toUpperCase();
				if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
					try (InputStream in = apk.getInputStream(entry)) {
						Certificate cert = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator().next();
						MessageDigest sha = MessageDigest.getInstance("SHA1");
						// With Base64.DEFAULT the 20-byte digest becomes 28 characters plus a
						// trailing newline, so any value compared with it must be encoded the same
						// way.
						return Base64.encodeToString(sha.digest(cert.getEncoded()), Base64.DEFAULT);
					}
				}
			}
			return "NO CERTIFICATE";
		} catch (Exception e) {
			// Nothing is thrown to the caller: an unreadable zip, an entry holding no certificate
			// or a missing algorithm all come back as FAIL plus the exception message.
			return "FAIL " + e.getMessage();
		}
	}
}
