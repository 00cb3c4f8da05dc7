/*
 * Guesses the character encoding of a stream, a file's contents or a name string by feeding bytes
 * to a UniversalDetector until it is sure or the input runs out, then calling dataEnd and reading
 * its guess, which is null when undecided. Each method makes its own detector and shares no state.
 */
package com.lorberex.serversman;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class TestDetector {
	  /**
	   * 入力ストリームの文字コードを判定する
	 * @param in 入力ストリーム
	 * @return 判定した文字コード（判定できない場合は null）
	 * @throws IOException
	 */
	public String DetectorCode(InputStream in) throws IOException{
		    byte[] buf = new byte[4096];

		    UniversalDetector detector = new UniversalDetector(null);
		    int nread;
		    String charset;

		    // Stops at end of stream or once the detector has decided; a chunk read just after it
		    // decided is not fed.
		    while ((nread = in.read(buf)) > 0 && !detector.isDone()) {
		      detector.handleData(buf, 0, nread);
		    }

		    detector.dataEnd();

		    charset = detector.getDetectedCharset();
		    detector.reset();

		    return charset;
	  }

	  /**
	   * ファイルの文字コードを判定する
	 * @param strFileName ファイル名
	 * @return 判定した文字コード（判定できない場合は null）
	 * @throws IOException
	 */
	public String DetectorCode(String strFileName) throws IOException{
		    byte[] buf = new byte[4096];
		    FileInputStream fis = new FileInputStream(strFileName);

		    UniversalDetector detector = new UniversalDetector(null);

		    int nread;
		    String charset;

		    try {
		      while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
		        detector.handleData(buf, 0, nread);
		      }
		    } finally {
		      // Closed in finally so a read error still releases the file.
		      fis.close();
		    }

		    detector.dataEnd();

		    charset = detector.getDetectedCharset();
		    detector.reset();

		    return charset;
	  }

	  /**
	   * @param strFileName ファイル名
	   * @return 判定した文字コード（判定できない場合は null）
	   * @throws IOException
	   */
	  public  String DetectorCodeFileNameString(String strFileName) throws IOException{
		    // The name is encoded with the platform default charset, so the guess describes that
		    // encoding.
		    byte[] buf = strFileName.getBytes();
		    UniversalDetector detector = new  UniversalDetector(null);

		    // Each pass feeds the next byte of the file name.
		    for (int i = 0; i < buf.length && !detector.isDone(); i++) {
		      detector.handleData(buf, i, 1);
		    }

		    detector.dataEnd();
		    String charset = detector.getDetectedCharset();

		    detector.reset();

		    return charset;
	  }
}
