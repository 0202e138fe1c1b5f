package Experience.Lib.HDF5;

import Experience.Corba.Services.CoverageService.DataArrayValue;
import Experience.Corba.Services.CoverageService.DataValue;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Data.ExpDate;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.OutStreamThread;
import Experience.Lib.Util.O;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5Datatype;
import ncsa.hdf.object.h5.H5File;

/**
 * Classe di servizi.
 * 
 */
public class Tools
{
  private static final String UNDEF_VALUE_ATTR_NAME = "UNDEF_VALUE";                                  ///< Nome attributo valore indefinito.
  private static final String GEO_RECTANGLE_ATTR_NAME = "GEO_RECTANGLE";                              ///< Nome attributo rettangolo.
  private static final String GEO_EPSG_CODE_ATTR_NAME = "GEO_EPSG_CODE";                              ///< Nome attributo codice proiezione.

  
  /**
   * Classe comune per H5File e File.
   * 
   */
  static public class MyH5File
  {
    /**
     * When true, close() through CloseH5File also deletes the file, because it is a temporary
     * decompressed copy.
     */
    public boolean m_bMustDelete = false;
    public H5File m_oH5File;
    
    public MyH5File( H5File oH5File, boolean bMustDelete )
    {
      m_oH5File = oH5File;
      m_bMustDelete = bMustDelete;
    }
    
    public void close() throws HDF5Exception
    {
      m_oH5File.close();
    }
    
    public int open() throws Exception
    {
      return m_oH5File.open();
    }
    
    public boolean delete()
    {
      return m_oH5File.delete();
    }
    
    public String getAbsolutePath()
    {
      return m_oH5File.getAbsolutePath();
    }
    
    public TreeNode getRootNode()
    {
      return m_oH5File.getRootNode();
    }
  }
  
  /**
   * Crea un oggetto che possa accedere ad un file HDF5, sia compresso che non.
   * Se il file è compresso, lo decomprime e lo salva in uno temporaneo, che sarà cancellato alla chiusura.
   * Viene utilizzato lo stesso oggetto per operare con i dati.
   * @param oFile File non decompresso.
   * @return Oggetto per la gestione generalizzata di un file HDF5.
   * @throws ExpException 
   */
  static public MyH5File NewH5File( File oFile ) throws ExpException
  {
    // An uncompressed file is opened in place and is never deleted on close.
    File oDecFile = oFile;
    boolean bMustDelete = false;
    
    // Se è compresso con bzip2
    if( oFile.getAbsolutePath().endsWith( ".bz2" ) )
    {
      // Set before decompression starts, so the temporary file is deleted on close. A failed
      // decompression deletes it itself and throws.
      bMustDelete = true;
      
      // Uso un nome superunivoco
      String sGUID = UUID.randomUUID().toString();
      
      // Creo un file temporaneo per il file decompresso
      oDecFile = new File( oFile.getParentFile(), sGUID );
      
      // Decomprimo sul file
      try
      {
        // bzip2 -dc writes the decompressed bytes to stdout. OutStreamThread copies that stream
        // into oDecFile in parallel, so the process doesn't block on a full pipe while waitFor()
        // runs.
        Process oProcess = java.lang.Runtime.getRuntime().exec( new String[] { "bzip2", "-dc", oFile.getAbsolutePath() } );
        OutStreamThread oCopyThread = new OutStreamThread( oDecFile, oProcess.getInputStream() );
        oCopyThread.start();
        // waitFor waits for the process and join for the copy thread, so the file is complete
        // when opened. A non-zero exit code is a failed decompression.
        int iExitCode = oProcess.waitFor();
        oCopyThread.join();
        if( iExitCode != 0 )
          throw new ExpException( "bzip2 terminato con codice " + iExitCode );
        O.log( "Creato file decompresso: " + oDecFile.getAbsolutePath() );
      }
      catch( Exception e )
      {
        // The incomplete temporary file is deleted, so no empty or partial file is opened.
        O.log( e );
        oDecFile.delete();
        throw new ExpException( "Impossibile decomprimere il file " + oFile.getAbsolutePath() + ": " + e.getMessage() );
      }
    }
    
    // Leggo il file decompresso
    FileFormat fileFormat = FileFormat.getFileFormat( "HDF5" );
    
    try
    {
      // The 1 and 10 passed to createInstance and createFile are access/creation flags of
      // FileFormat. Existing files are opened and missing ones are created.
      FileFormat oFF = null;
      
      // Se il file esiste (il file dovrebbe sempre esistere). devo visualizzare l'attuale struttura.
      if( oDecFile.exists() )
        oFF = fileFormat.createInstance( oDecFile.getAbsolutePath(), 1 );
      
      // Altrimenti, lo creo.
      else
        oFF = fileFormat.createFile( oDecFile.getAbsolutePath(), 10 );
      
      // Se non ho un oggetto valido
      if( oFF == null || !( oFF instanceof H5File ) )
        throw new ExpException( "Tipo di file non corretto: " + ( oFF == null ? null : oFF.getClass().getName() ) );
      
      // Only H5File instances are wrapped. Any other format, or null, ends in the ExpException
      // above, which the catch below wraps again.
      return new MyH5File( ( H5File )oFF, bMustDelete );
    }
    catch( Exception e )
    {
      O.log( e );
      // Every failure is rethrown as ExpException with only the message text; the original cause
      // is logged only.
      throw new ExpException( "Errore nell'apertura/creazione del file HDF5: " + e.getMessage() );
    }
  }
  
  /**
   * Chiude e distrugge un file HDF5.
   * @param oFile File da chiudere.
   */
  static public void CloseH5File( MyH5File oFile )
  {
    // Nulla da chiudere se il file non e' stato aperto
    if( oFile == null )
      return;
    
    // Chiudo il file
    try
    {
      // Close errors are only logged, so the delete below still runs when close fails.
      oFile.close();
    }
    catch( HDF5Exception e )
    {
      O.log( e );
    }
    
    // Lo elimino se necessario
    if( oFile.m_bMustDelete )
    {
      O.log( "Elimino file: " + oFile.getAbsolutePath() );
      // Delete is tried only after close; a failed delete is logged, not thrown.
      if( !oFile.delete() )
        O.log( "Impossibile eliminare il file " + oFile.getAbsolutePath() );
    }
  }
  
  /**
   * Imposta l'immagine di preview del coverage.
   * @param oImgFile File JPEG di preview.
   * @param oH5File  File HDF5 da impostare. 
   * @param sName    Nome del dataset contenente l'immagine.
   * @throws ExpException 
   */
  public static void SetPreview( File oImgFile, H5File oH5File, String sName ) throws ExpException
  {
    if( !oImgFile.exists() || !oImgFile.isFile() )
      throw new ExpException( "File immagine inesistente: " + oImgFile.getAbsolutePath() );
        
    // Carico l'immagine da file
    java.awt.image.BufferedImage oImage = null;
    
    // Decoding uses the com.sun JPEG codec, so this path reads JPEG only. The stream is closed
    // also when decoding throws.
    try( java.io.BufferedInputStream oInStream = new java.io.BufferedInputStream( new java.io.FileInputStream( oImgFile ) ) )
    {
      com.sun.image.codec.jpeg.JPEGImageDecoder oDecoder = com.sun.image.codec.jpeg.JPEGCodec.createJPEGDecoder( oInStream );
      oImage = oDecoder.decodeAsBufferedImage();
    }
    catch (Exception e)
    {
      O.log( e );
      throw new ExpException( "Impossibile impostare il preview: " + e.getMessage() );
    }
    
    // If decoding gives null, nothing is written and no error is raised.
    if( oImage != null )
      SetPreview( oImage, oH5File, sName );
  }
  
  /**
   * Imposta l'immagine di preview del coverage.
   * @param oImage   Oggetto BufferedImage con l'immagine.
   * @param oH5File  File HDF5 da impostare. 
   * @param sName    Nome del dataset contenente l'immagine.
   * @throws ExpException 
   */
  public static void SetPreview( BufferedImage oImage, H5File oH5File, String sName ) throws ExpException
  {
    // Recupero il gruppo radice
    Group oGroup = ( Group )( ( DefaultMutableTreeNode )oH5File.getRootNode() ).getUserObject();
    
    // Provo a scrivere l'immagine
    try
    {
      // Se già esiste un dataset con il nome specificato, lo cancello
      HObject oObj = oH5File.get( "/" + sName );
      // An existing object with this name is removed first, so a second call replaces the preview
      // instead of failing on a duplicate name.
      if( oObj != null )
        oH5File.delete( oObj );
      
      int iH = oImage.getHeight();
      int iW = oImage.getWidth();
      
      // Estraggo i dati
      // Three bytes per pixel in row-major order, R then G then B; a 640x480 image gives 3*480*640
      // = 921600 bytes. The product is int and can overflow for very large images.
      byte oData[] = new byte[ 3 * iH * iW ];
      
      int idx = 0;
      int rgb = 0;
      for( int i = 0; i < iH; i++ )
      {
        for( int j = 0; j < iW; j++ )
        {
          // getRGB takes the column first and then the row, so j (width) comes before i (height).
          // The result is packed ARGB in the default sRGB model.
          rgb = oImage.getRGB( j, i );
          
          // Elimino l'eventuale parte alfa e converto in byte
          oData[ idx++ ] = ( byte )( rgb >> 16 );
          oData[ idx++ ] = ( byte )( rgb >> 8 );
          oData[ idx++ ] = ( byte )( rgb );
        }
      }
      
      // Ora posso scrivere i dati
      Datatype oType = oH5File.createDatatype( Datatype.CLASS_CHAR, 1, Datatype.NATIVE, Datatype.SIGN_NONE );
      
      // The dimensions are height, width, 3. They must match the fill order of oData, which is
      // row, then column, then channel.
      long[] oDims = new long[] { iH, iW, 3 };
      
      // The maximum dims equal the dims, so the image can't be extended. The 1 and 9 are passed to
      // createImage as they stand, and 0 is the interlace argument that goes with the pixel layout
      // above.
      oH5File.createImage(
          sName,
          oGroup,
          oType,
          oDims,
          null,
          oDims,
          1,
          9,
          0,
          oData );
    }
    catch( Exception e )
    {
      O.log( e );
      throw new ExpException( "Impossibile impostare il preview: " + e.getMessage() );
    }
  }
  
  /**
   * Ritorna una lista di valori di metadato dell'oggetto HDF5 indicato.
   * @param oObj Oggetto HDF5 per il quale recuperare i metadati.
   * @return Array di coppie nome/valore comprendenti tutti e soli i metadati.
   * @throws ExpException 
   */
  public static Metadata[] GetMetadata( HObject oObj ) throws ExpException
  {
    try
    {
      // Leggo i metadati
      List oList = oObj.getMetadata();
      
      // The array grows by one per attribute, which copies it each time (quadratic). An object
      // with no attributes gives an empty array, not null.
      Metadata[] aoRet = new Metadata[ 0 ];
      
      // Mi restano solo gli attributi ( il resto sono info sullo storage )
      for( Object o : oList )
      {
        if( o instanceof Attribute )
        {
          Attribute oAttr = ( Attribute )o;
          // Multi-valued attributes are joined into one string with ';' as separator.
          Metadata oMetadata = new Metadata( oAttr.getName(), oAttr.toString(";") );
          aoRet = Arrays.copyOf( aoRet, aoRet.length + 1 );
          aoRet[ aoRet.length - 1 ] = oMetadata;
        }
      }
      
      return aoRet;
    }
    catch( Exception e )
    {
      O.log( e );
      throw new ExpException( e.getMessage() );
    }
  }
  
  /**
   * Restituisce tutti i path dei dataset contenuti nel group.
   * @param oObj Oggetto di partenza.
   * @param vsPath Vettore che conterrà i nomi.
   */
  public static void GetAllDatasetPathRecursive( HObject oObj, Vector<String> vsPath )
  {
    // Se il nodo è un group
    if( oObj instanceof Group )
    {
      Group oGrp = ( Group )oObj;
      // A null member list is skipped silently. Objects that are neither Group nor Dataset, such
      // as named datatypes, are ignored.
      List<HObject> oList = oGrp.getMemberList();

      // Se vale null, è un errore, ma non gestito
      if( oList != null )
      {
        // Altrimenti ciclo sui fligli ricorsivamente
        for( HObject o : oList )
          GetAllDatasetPathRecursive( o, vsPath );
      }
    }
    
    // Se è un dataset, lo aggiungo alla lista
    else if( oObj instanceof Dataset )
      vsPath.add( ( ( Dataset ) oObj ).getFullName() );
  }
  
  /**
   * Ritorna una lista di valori di metadato dell'oggetto HDF5 indicato.
   * Se l'oggetto è un gruppo, ricorsivamente ritorna anche i metadati dei sottogruppi.
   * Il nome di ogni metadato è preceduto dal path dell'oggetto, con '.' al posto di '/'.
   * @param oObj Oggetto HDF5 per il quale recuperare i metadati.
   * @param voMetadata Vettore di coppie nome/valore comprendenti tutti e soli i metadati.
   * @throws ExpException 
   */
  public static void GetMetadataRecursive( HObject oObj, Vector<Metadata> voMetadata ) throws ExpException
  {
    try
    {
      // Plasmo il path dell'elemento corrente
      String sAbsPath = oObj.getPath();
      // Example: path "/a/b/" becomes "a.b.", and prefixing gives "a.b.NAME". The root path "/"
      // becomes the empty string, so root attributes keep their bare names.
      if( sAbsPath == null )
        sAbsPath = "";
      else
      {
        if( sAbsPath.startsWith( "/" ) )
          sAbsPath = sAbsPath.substring( 1 );
        sAbsPath = sAbsPath.replaceAll( "/", "." );
      }
      
      // Leggo i metadati
      List oList = oObj.getMetadata();
      
      // Mi restano solo gli attributi ( il resto sono info sullo storage )
      for( Object o : oList )
      {
        if( o instanceof Attribute )
        {
          Attribute oAttr = ( Attribute )o;
          Metadata oMetadata = new Metadata( sAbsPath + oAttr.getName(), oAttr.toString(";") );
          voMetadata.add( oMetadata );
        }
      }
      
      // Se l'oggetto corrente è un gruppo, ripeto sui figli
      if( oObj instanceof Group )
      {
        // Unlike GetAllDatasetPathRecursive, a null member list here throws, and it is rethrown as
        // ExpException.
        oList = ( ( Group )oObj ).getMemberList();
        for( Object o : oList )
        {
          if( o instanceof HObject )
            GetMetadataRecursive( ( HObject )o, voMetadata );
        }
      }
    }
    catch( Exception e )
    {
      O.log( e );
      throw new ExpException( e.getMessage() );
    }
  }
  
  /**
   * Trasforma un instante temporale in un path.
   * @param iDt Data da trasformare
   * @return Il path 'relativo' corrispondente alla data passata.
   */
  public static String GetDatePathComponent( int iDt )
  {
    return new ExpDate( iDt ).GetString();
  }
  
  /**
   * Trasforma un path in una data.
   * @param sPath Data da trasformare
   * @return La data corrispondente al path non null.
   * @throws ExpException se il formato non fosse corretto.
   */
  public static int GetDateFromPathComponent( String sPath ) throws ExpException
  {
    return new ExpDate( sPath ).GetTime();
  }
  
  /**
   * Cerca un sottogruppo con il nome indicato.
   * @param oObjGroup Gruppo da utilizzare per la ricerca.
   * @param sName Nome del sottogruppo da ricercare.
   * @return Il sottogruppo trovato o null.
   */
  public static Group FindSubGroup( Object oObjGroup, String sName )
  {
    if( oObjGroup instanceof Group )
    {
      Group oGroup = ( Group )oObjGroup;
      List oList = oGroup.getMemberList();
      // Only direct children are searched, and only Group members match. A dataset with the same
      // name is ignored. A non-Group argument gives null.
      for( Object o : oList )
      {
        if( o instanceof Group )
        {
          Group oChildGroup = ( Group )o;
          // The match is exact and case-sensitive on the short name, not the full path.
          if( oChildGroup.getName().equals( sName ) )
            return oChildGroup;
        }
      }
      return null;
    }
    return null;
  }
  
  /**
   * Crea un attributo di tipo stringa.
   * @param sName Nome da assegnare all'attributo.
   * @param sValue Valore da assegnare all'attributo.
   * @return Attributo.
   */
  public static Attribute BuildStringAttribute( String sName, String sValue )
  {
    Attribute oAttr;
    // Costruisco attributo
    Datatype attrType =
          new H5Datatype(
                  Datatype.CLASS_STRING,
                  sValue.length() + 1,
                  Datatype.NATIVE,
                  Datatype.NATIVE );

    // A scalar-like attribute with one element holding the whole string.
    oAttr = new Attribute( sName, attrType, new long[] { 1 } );
    oAttr.setValue( new String[] { sValue } );
    return oAttr;
  }
  
  /**
   * Legge il dato dal dataset fornendo sia il contenuto che i metadati.
   * @param oDataset dataset da cui recuperare le informazioni.
   * @param oCutting altri parametri, tipo la zona da ritagliare.
   * @return Coverage.
   * @throws Exception 
   */
  public static HeterogeneousData ReadData( Dataset oDataset, Rectangle oCutting ) throws Exception
  {
    // Leggo il dato
    HeterogeneousData oHeterogeneousData = ReadGenericData( oDataset, oCutting, null );
    
    // Leggo il rettangolo
    GeoRectangle oRect = new GeoRectangle();
    // A missing or malformed georeference is not an error here: the result then carries a default
    // GeoRectangle.
    try
    {
      oRect = ReadGeoRectangle( oDataset );
    }
    catch( Exception e )
    {
      O.log( e );
    }
    oHeterogeneousData.m_oGeoRect = oRect;
    
    return oHeterogeneousData;
  }
  
  /**
   * Legge il dato generico dal dataset fornendo le informazioni essenziali.
   * @param oDataset  Dataset da cui recuperare le informazioni.
   * @param oCutting  altri parametri, tipo la zona da ritagliare.
   * @param sUndefAttrName  Nome attributo di valore undef standard.
   * @return Dati eterogenei per costruzione del coverage.
   * @throws Exception 
   */
  public static HeterogeneousData ReadGenericData( Dataset oDataset, Rectangle oCutting, String sUndefAttrName ) throws Exception
  {
    // Penso alle dimensioni
    Point oDim = GetDatasetDim( oDataset );
    
    if( oCutting != null )
    {
      // Cutting needs exactly two dimensions. GetDatasetDim above has already checked this, so
      // this check fails only if that check changes.
      if( oDataset.getDims().length != 2 )
        throw new ExpException( "Il dato nativo ha " + oDataset.getDims().length + " dimensioni. Impossibile ritagliare" );
        
      // The start and selected arrays returned by the dataset are changed in place, so the
      // selection lasts for later reads of the same Dataset object. Index 0 gets x/width and index
      // 1 gets y/height.
      oDataset.getStartDims()[0] = oCutting.x;
      oDataset.getSelectedDims()[0] = oCutting.width;
      oDataset.getStartDims()[1] = oCutting.y;
      oDataset.getSelectedDims()[1] = oCutting.height;
      
      // The reported size becomes the cut size, not the full dataset size.
      oDim.x = oCutting.width;
      oDim.y = oCutting.height;
    }
    
    // Carico il coverage
    Datatype oDatatype = oDataset.getDatatype();
    Object oObj = null;
    try
    {
      oObj = oDataset.read();
    }
    catch( OutOfMemoryError e )
    {
      e.printStackTrace();
      throw new ExpException( "Memoria insufficiente" );
    }
    
    // Cerco l'attributo del valore indefinito, se c'è
    Attribute oUndefAttr;
    if( sUndefAttrName == null )
      oUndefAttr = SearchAttribute( oDataset, UNDEF_VALUE_ATTR_NAME );
    else
      oUndefAttr = SearchAttribute( oDataset, sUndefAttrName );
    
    DataValue oUndefValue = new DataValue();
    Object oUndefObj = null;
    Object oUndef = null;
    if( oUndefAttr != null )
    {
      oUndefObj = oUndefAttr.getValue();
      // Only the first element of the undef attribute is used, and the cast to Number below
      // assumes a numeric attribute.
      oUndef = Array.get( oUndefObj, 0 );
    }
    
    // Costruisco la struttura del coverage in base al tipo
    DataArrayValue oValue = new DataArrayValue();
    // Sizes or classes not listed leave oValue uninitialized without raising an error. CLASS_CHAR
    // is stored as Int8 whatever its size.
    switch( oDatatype.getDatatypeClass() )
    {
      case Datatype.CLASS_INTEGER:
        switch( oDatatype.getDatatypeSize() )
        {
          case 8: // Integer64
            if( oObj instanceof long[] )
            {
              oValue.m_ai64( ( long[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_i64( ( ( Number )oUndef ).longValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Int64" );
            break;
          case 4: // Integer32
            if( oObj instanceof int[] )
            {
              oValue.m_ai32( ( int[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_i32( ( ( Number )oUndef ).intValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Int32" );
            break;
          case 2: // Integer16
            if( oObj instanceof short[] )
            {
              oValue.m_ai16( ( short[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_i16( ( ( Number )oUndef ).shortValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Int16" );
            break;
          case 1: // Integer8
            if( oObj instanceof byte[] )
            {
              oValue.m_ai8( ( byte[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_i8( ( ( Number )oUndef ).byteValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Int8" );
            break;
        }
        break;
      case Datatype.CLASS_FLOAT:
        switch( oDatatype.getDatatypeSize() )
        {
          case 8: // Float64
            if( oObj instanceof double[] )
            {
              oValue.m_af64( ( double[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_f64( ( ( Number )oUndef ).doubleValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Float64" );
            break;
          case 4: // Float32
            if( oObj instanceof float[] )
            {
              oValue.m_af32( ( float[] )oObj );
              if( oUndefObj != null )
                oUndefValue.m_f32( ( ( Number )oUndef ).floatValue() );
            }
            else
              throw new ExpException( "Dato non conforme al tipo Float32" );
            break;
        }
        break;
      case Datatype.CLASS_CHAR:
        if( oObj instanceof byte[] )
        {
          oValue.m_ai8( ( byte[] )oObj );
          if( oUndefObj != null )
            oUndefValue.m_i8( ( ( Number )oUndef ).byteValue() );
        }
        else
          throw new ExpException( "Dato non conforme al tipo Int8" );
        break;
    }

    // Width goes first, then height, and the georectangle is null. ReadData fills the georectangle
    // afterwards.
    return new HeterogeneousData( oDim.x, oDim.y, oDatatype.isUnsigned(), null, oUndefValue, oValue );
  }
  
  /**
   * Restituisce le dimensioni del dataset.
   * @param oDataset dataset da cui recuperare le informazioni.
   * @return Dimensioni del dataset.
   * @throws ExpException
   */
  public static Point GetDatasetDim( Dataset oDataset ) throws ExpException
  {
    // Carico la dimensione dati
    oDataset.init();
    
    // Calcolo la dimensione dati
    long[] aiDim = oDataset.getDims();
    if( aiDim.length != 2 )
      throw new ExpException( "Dimensione del dataset incompatibile: " + aiDim.length );
    
    // Dimension 0 becomes x and dimension 1 becomes y. The long-to-int cast truncates sizes above
    // Integer.MAX_VALUE.
    Point oDim = new Point( ( int )aiDim[ 0 ], ( int )aiDim[ 1 ] );
    return oDim;
  }
  
  /**
   * Indica se l'union e' impostata (una union IDL non impostata lancia BAD_OPERATION da discriminator()).
   */
  private static boolean IsSet( DataValue oValue )
  {
    try { oValue.discriminator(); return true; } catch( org.omg.CORBA.BAD_OPERATION e ) { return false; }
  }
  
  /**
   * Crea un dataset in grado di contenere il dato.
   * @param oH5File H5File su cui creare il dataset.
   * @param oData Dato da utilizzare.
   * @param sName Nome del dataset.
   * @param oParent Gruppo padre.
   * @param bMustCreate Se true sovrascrive un dataset esistente, altrimenti segnala l'errore.
   * @return Il dataset.
   * @throws Exception
   */
  public static Dataset CreateDataset(
      H5File oH5File,
      HeterogeneousData oData,
      String sName,
      Group oParent,
      boolean bMustCreate ) throws Exception
  {
    Object oObjData = null;
    Datatype oType = null;
    Object oObjUndef = null;
    
    // Calcolo il segno del dato intero
    int iSign = oData.m_bUnsigned ? Datatype.SIGN_NONE : Datatype.NATIVE;
    
    // Preparo l'oggetto del valore undef e alcuni parametri
    switch( oData.m_oValues.discriminator().value() )
    {
      case 0: // Int8
        oType = oH5File.createDatatype( Datatype.CLASS_INTEGER, 1, Datatype.NATIVE, iSign );
        oObjData = oData.m_oValues.m_ai8();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new byte[] { oData.m_oUndefValue.m_i8() };
        break;
      case 1: // Int16
        oType = oH5File.createDatatype( Datatype.CLASS_INTEGER, 2, Datatype.NATIVE, iSign );
        oObjData = oData.m_oValues.m_ai16();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new short[] { oData.m_oUndefValue.m_i16() };
        break;
      case 2: // Int32
        oType = oH5File.createDatatype( Datatype.CLASS_INTEGER, 4, Datatype.NATIVE, iSign );
        oObjData = oData.m_oValues.m_ai32();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new int[] { oData.m_oUndefValue.m_i32() };
        break;
      case 3: // Int64
        oType = oH5File.createDatatype( Datatype.CLASS_INTEGER, 8, Datatype.NATIVE, iSign );
        oObjData = oData.m_oValues.m_ai64();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new long[] { oData.m_oUndefValue.m_i64() };
        break;
      case 4: // Float32
        oType = oH5File.createDatatype( Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, Datatype.NATIVE );
        oObjData = oData.m_oValues.m_af32();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new float[] { oData.m_oUndefValue.m_f32() };
        break;
      case 5: // Float64
        oType = oH5File.createDatatype( Datatype.CLASS_FLOAT, 8, Datatype.NATIVE, Datatype.NATIVE );
        oObjData = oData.m_oValues.m_af64();
        if( IsSet( oData.m_oUndefValue ) )
          oObjUndef = new double[] { oData.m_oUndefValue.m_f64() };
        break;
    }
        
    if( oType == null || oObjData == null )
      throw new ExpException( "Tipo di dato non riconosciuto" );
        
    // Preparo dimensioni
    long[] aiDim = { oData.m_iNumCols, oData.m_iNumRows };
    
    // Verifico se il dataset esiste già, eventualmente lo segnalo
    String sPath = ( oParent.isRoot() ? "" : oParent.getFullName() ) + "/" + sName;
    HObject oObj = oH5File.get( sPath );
    if( oObj != null )
    {
      // Se dovevo crearlo, cancello quello esistente, chiudo e riapro il file
      if( bMustCreate )
      {
        // The file is closed right after the delete and opened again, so createScalarDS below
        // runs on the open file; oParent stays usable after the reopen.
        oH5File.delete( oObj );
        oH5File.close();
        oH5File.open();
      }
      
      // Altrimenti segnalo l'errore
      else
      {
        // On this branch bMustCreate is always false, so the exception is always thrown and the
        // return below is never reached.
        if( !bMustCreate )
          throw new ExpException( "Dato gia' esistente" );
        if( oObj instanceof Dataset )
          return ( Dataset )oObj;
      }
    }
    
    // Scrivo i dati
    Dataset oDataset =
        oH5File.createScalarDS(
            sName,
            oParent,
            oType,
            aiDim,
            null,
            aiDim,
            9,
            oObjData );
    
    // Se avevo un valore undef, lo scrivo come attributo
    if( IsSet( oData.m_oUndefValue ) )
    {
      // The undef attribute reuses the dataset's datatype, so its sign and size match the data.
      Attribute oUndefAttr = new Attribute( UNDEF_VALUE_ATTR_NAME, oType, new long[] { 1 } );
      oUndefAttr.setValue( oObjUndef );
      oH5File.writeAttribute( oDataset, oUndefAttr, false );
    }
    
    // Se avevo info GEO
    if( oData.m_oGeoRect != null )
      WriteGeoRectangle( oH5File, oDataset, oData.m_oGeoRect );
    
    return oDataset;
  }
  
  /**
   * Verifica l'esistenza del gruppo indicato, eventualmente lo crea.
   * @param oH5File H5File per le operazioni
   * @param oParent Gruppo padre.
   * @param sName Nome del gruppo.
   * @param bMustCreate Se true il gruppo non deve esistere già.
   * @return Il gruppo esistente o creato.
   * @throws Exception
   */
  public static Group CheckGroup(
      FileFormat oH5File,
      Group oParent,
      String sName,
      boolean bMustCreate ) throws Exception
  {
    // Verifico se il gruppo esiste già, altrimenti lo creo
    String sPath = ( oParent.isRoot() ? "" : oParent.getFullName() ) + "/" + sName;
    HObject oObj = oH5File.get( sPath );
    if( oObj == null )
      return oH5File.createGroup( sName, oParent );
    
    // Se il gruppo esiste, se dovevo crearlo vuol dire che esiste già
    if( bMustCreate )
      throw new ExpException( "Dato gia' esistente" );
    
    // Altrimenti, se esiste torno ok, altrimenti segnalo tipo errato
    if( oObj instanceof Group )
      return ( Group )oObj;
    else
      throw new ExpException( "Struttura del file non valida: " + sPath + " non e' un gruppo" );
  }
  
  /**
   * Legge il rettangolo GEO dal gruppo se presente.
   * @param oObject Oggetto da cui recuperare le informazioni.
   * @return Rettangolo
   * @throws Exception
   */
  static public GeoRectangle ReadGeoRectangle( HObject oObject ) throws Exception
  {
    // Leggo i metadati
    oObject.getMetadata();
    // Both attributes are required. A missing one, a wrong type, or a wrong element count (one
    // string, four floats) gives an ExpException.
    Attribute oGeoCodeAttr = SearchAttribute( oObject, GEO_EPSG_CODE_ATTR_NAME );
    Attribute oGeoRectAttr = SearchAttribute( oObject, GEO_RECTANGLE_ATTR_NAME );
    
    // Se mi mancano i dati, esco
    if( oGeoCodeAttr == null || oGeoRectAttr == null )
      throw new ExpException( "Dato di georefenziazione non trovato o incompleto" );
    
    // Estraggo i valori
    GeoRectangle oRect = new GeoRectangle();
    boolean bCode = false;
    boolean bRect = false;
    
    Object oValue = oGeoCodeAttr.getValue();
    if( oValue instanceof String[] )
    {
      String[] as = ( String[] )oValue;
      if( as.length == 1 )
      {
        oRect.m_sEPSGCode = as[ 0 ];
        bCode = true;
      }
    }
    
    oValue = oGeoRectAttr.getValue();
    if( oValue instanceof float[] )
    {
      float[] af = ( float[] )oValue;
      if( af.length == 4 )
      {
        // Stored order is X1, Y1, X2, Y2. The Intersect constructor below takes X1, X2, Y1, Y2.
        oRect.m_fX1 = af[ 0 ];
        oRect.m_fY1 = af[ 1 ];
        oRect.m_fX2 = af[ 2 ];
        oRect.m_fY2 = af[ 3 ];
        bRect = true;
      }
    }
    
    if( !bCode || !bRect )
      throw new ExpException( "Dato di georefenziazione non corretto" );
    
    return oRect;
  }
  
  /**
   * Cerca l'attributo indicato.
   * @param oObj Oggetto su cui cercare l'attributo.
   * @param sAttrName Nome dell'attributo da cercare.
   * @return L'attributo cercato o null se non esiste.
   * @throws Exception
   */
  static public Attribute SearchAttribute( HObject oObj, String sAttrName )
                                  throws Exception
  {
    // Leggo i metadati
    List oList = oObj.getMetadata();
    
    // Cerco
    for( Object o : oList )
    {
      if( o instanceof Attribute )
      {
        Attribute oAttr = ( Attribute )o;
        if( oAttr.getName().equals( sAttrName ) )
          return oAttr;
      }
    }
    return null;
  }
  
  /**
   * Scrive le informazioni di geo posizionamento su attributi.
   * @param oH5File File HDF5 su cui scrivere le informazioni.
   * @param oObject Oggetto da aggiornare.
   * @param oRect Dati del rettangolo GEO.
   * @throws Exception
   */
  static public void WriteGeoRectangle(
      FileFormat oH5File,
      HObject oObject,
      GeoRectangle oRect ) throws Exception
  {
    Attribute oGeoCodeAttr = BuildStringAttribute( GEO_EPSG_CODE_ATTR_NAME, oRect.m_sEPSGCode );
    
    // Costruisco attributo
    Datatype oAFType =
          new H5Datatype(
                  Datatype.CLASS_FLOAT,
                  4,
                  Datatype.NATIVE,
                  Datatype.NATIVE );
    
    float af[] = { oRect.m_fX1, oRect.m_fY1, oRect.m_fX2, oRect.m_fY2 };
    Attribute oCoordAttr = new Attribute( GEO_RECTANGLE_ATTR_NAME, oAFType, new long[] { 4 } );
    oCoordAttr.setValue( af );
              
    // Scrivo gli attributi
    boolean bExists = SearchAttribute( oObject, GEO_EPSG_CODE_ATTR_NAME ) != null;
    // The existence flag is passed to writeAttribute so an existing attribute is treated as an
    // update.
    oH5File.writeAttribute( oObject, oGeoCodeAttr, bExists );
    
    bExists = SearchAttribute( oObject, GEO_RECTANGLE_ATTR_NAME ) != null;
    oH5File.writeAttribute( oObject, oCoordAttr, bExists );
  }
  
  /**
   * Calcola l'intersecazione di due rettangoli geografici
   * @param oRect1 Primo rettangolo, stesso codice proiezione
   * @param oRect2 Secondo rettangolo, stesso codice proiezione
   * @return Rettangolo intersecato o null se l'operazione non è possibile.
   */
  public static GeoRectangle Intersect( GeoRectangle oRect1, GeoRectangle oRect2 )
  {
    // I rettangoli si intersecano se nessuno dei due sta interamente da un lato dell'altro
    boolean bIntersect =
      !( oRect1.m_fX1 > oRect2.m_fX2 ) &&
      !( oRect1.m_fX2 < oRect2.m_fX1 ) &&
      !( oRect1.m_fY1 > oRect2.m_fY2 ) &&
      !( oRect1.m_fY2 < oRect2.m_fY1 );
      
    // Different EPSG codes always give null, even for overlapping numbers. A null code in oRect1
    // throws.
    if( oRect1.m_sEPSGCode.equals( oRect2.m_sEPSGCode ) && bIntersect )
      return new GeoRectangle(
          oRect1.m_sEPSGCode,
          Math.max( oRect1.m_fX1, oRect2.m_fX1 ),
          Math.min( oRect1.m_fX2, oRect2.m_fX2 ),
          Math.max( oRect1.m_fY1, oRect2.m_fY1 ),
          Math.min( oRect1.m_fY2, oRect2.m_fY2 ) );
    else
      return null;
  }
  
  /**
   * Apre il dataset
   * @param oH5File File HDF5 da utilizzare
   * @param sPath Path dell'oggetto.
   * @return Dataset.
   * @throws Exception
   */
  public static Dataset OpenDataset( FileFormat oH5File, String sPath ) throws Exception
  {
    HObject oObj = oH5File.get( sPath );
    // Only a Dataset at that exact path is accepted; a group or a missing object both throw.
    if( oObj != null && oObj instanceof Dataset )
    {
      Dataset oDataset = ( Dataset )oObj;
      oDataset.init();
      return oDataset;
    }
    throw new ExpException( "Elemento non trovato" );
  }
}
