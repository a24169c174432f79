/*
 * Decrypts a stream in which each line is one dashed ciphertext, appending each plaintext and a
 * '\n' to the returned StringBuffer.
 */
package crypto;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EncryptedTextReader {

	private static final int BUFFER_SIZE = 2048;
	private static final char NEWLINE = '\n';

	private DesCipher cipher = new DesCipher();

	public StringBuffer readAndDecrypt(InputStream encryptedStream) throws IOException {
		StringBuffer sb = new StringBuffer(BUFFER_SIZE);
		FileReader fr = null;
		BufferedReader br = null;
		try {

			BufferedInputStream bufStream = new BufferedInputStream(encryptedStream);
			br = new BufferedReader(new InputStreamReader(bufStream));
			int lines = 0;
			String line = "";
			while ((line = br.readLine()) != null) {				
				// A line that fails to decrypt appends the text "null", as decrypt returns null.
				sb.append(cipher.decrypt(line));
				sb.append(NEWLINE);
				lines++;
			}
		} finally {
			// closes the stream under it too
			if (br != null) {
				br.close();
			}
		}
		return sb;
	}	
	
}
