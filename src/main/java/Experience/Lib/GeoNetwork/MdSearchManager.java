package Experience.Lib.GeoNetwork;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.jdom.Element;

/**
 * Indice Lucene delle schede di GeoNetwork: un documento per scheda, identificato da _id.
 */
public class MdSearchManager {
	private String m_sLuceneDir;

	/**
	 * sAppPath e' la cartella dell'applicazione GeoNetwork: qui i campi non passano dai suoi
	 * fogli di stile, quindi basta la cartella dell'indice.
	 */
	public MdSearchManager(String sAppPath, String sLuceneDir) {
		m_sLuceneDir = sLuceneDir;
	}

	/**
	 * Scrive (o sostituisce) il documento della scheda sId: id, titolo, template, schema, il testo
	 * della scheda (campo "any") e i campi aggiuntivi &lt;Field name string/&gt;.
	 */
	public void index(String sSchema, Element oMetadata, String sId, List oMoreFields, String sIsTemplate, String sTitle) throws IOException {
		Document oDoc = new Document();
		// StringField values are indexed as one exact token; _title and any are split into words
		// by StandardAnalyzer.
		oDoc.add(new StringField("_id", sId, Field.Store.YES));
		oDoc.add(new TextField("_title", sTitle, Field.Store.YES));
		oDoc.add(new StringField("_isTemplate", sIsTemplate, Field.Store.YES));
		oDoc.add(new StringField("_schema", sSchema, Field.Store.YES));
		oDoc.add(new TextField("any", oMetadata.getValue(), Field.Store.NO));
		// Each entry must be a JDOM Element with name and string attributes, as built by
		// PostgresInterface.getMetaDataFields; any other type fails the cast.
		for (Object oField : oMoreFields) {
			Element oElem = (Element) oField;
			oDoc.add(new StringField(oElem.getAttributeValue("name"), oElem.getAttributeValue("string"), Field.Store.YES));
		}
		// A writer is opened per call. Closing it commits, and while it is open it holds the index
		// lock, so a second writer on the same folder fails.
		try (IndexWriter oWriter = new IndexWriter(FSDirectory.open(Paths.get(m_sLuceneDir)), new IndexWriterConfig(new StandardAnalyzer()))) {
			// Deletes every document whose _id equals sId, then adds the new one, so indexing a
			// record again does not duplicate it.
			oWriter.updateDocument(new Term("_id", sId), oDoc);
		}
	}
}
