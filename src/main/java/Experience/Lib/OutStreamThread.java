package Experience.Lib;

import Experience.Lib.Util.O;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gestisce la lettura dell'output di un Processo
 */
public class OutStreamThread extends Thread{
	private InputStream m_isOut = null;
	private File m_oOutputFile = null;

	public OutStreamThread(File oOutputFile, InputStream isOut){
		m_isOut = isOut;
		m_oOutputFile = oOutputFile;
	}

	@Override
	public void run() {
		FileOutputStream oWriter = null;

		// All bytes are copied raw through m_isOut below, so no charset conversion takes place.
		try {
			// The target file is created or truncated before copying starts, so an earlier run's
			// output is replaced, not appended to.
			oWriter = new FileOutputStream(m_oOutputFile);
			byte[] abBuffer = new byte[1024];
			int iBytesRead = 0;
			// read returns -1 only at end of stream, so the loop ends when the process closes its
			// output; 0 bytes never ends it.
			while ((iBytesRead = m_isOut.read(abBuffer)) >= 0) {
				oWriter.write(abBuffer, 0, iBytesRead);
			}
		} catch (IOException e) {
			O.log(e);
		} finally {
			try {
				if (oWriter != null)
					oWriter.close();
			} catch (IOException e) {
				O.log(e);
			}
		}
	}
}
