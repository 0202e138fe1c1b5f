package Experience.Lib.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileTools
{
	/**
	 * Copia il file nella directory indicata, con lo stesso nome.
	 * @return true se la copia e' riuscita.
	 */
	public static boolean CopyFileToDir(File oFile, File oDir)
	{
		try
		{
			// The target directory must exist. A file with the same name is overwritten. Errors
			// are logged, not thrown.
			Files.copy(oFile.toPath(), new File(oDir, oFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			O.log(e);
			return false;
		}
	}
}
