package com.obbelio.map.system.maintenance;

import com.obbelio.map.db.StatsDataSource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.FormFile;

/**
 * Esta clase realiza varias funciones relacionadas con la actualizacion
 * de un archivo ZIP. Proceso su contenido, determina los archivos que se
 * tienen que eliminar, actualizar o adicionar, realiza la carga de los mismos
 * en el servidor de aplicacion, posteriormente realiza la copia de los nuevos
 * archivos sobre los existentes y ejecuta la sentencia de actualizacion de la
 * base de datos
 *
 */
public class ProcessActualizationFile
{
	private static final Log			log					= LogFactory.getLog( ProcessActualizationFile.class );
	private static List<String>			logProperties		= null;
	private String						serverPath;
	private ZipFile						zipFile;
	private String						updateFileVersion;
	private int							filesQuantity;
	private String						repositoryPath;
	private String						updateName;
	private String						baseVersion;
	private String						updateFileName;

	public ProcessActualizationFile( ServletContext servletContext, FormFile formFile ) throws ZipException, IOException
	{
		this.setUpdateFileName( formFile.getFileName() );
		this.setServerPath( getTemporalPath( servletContext ) );
		this.setZipFile( getFile( formFile ) );
		this.setRepositoryPath( servletContext.getRealPath( "/" ) + MaintenanceConstants.REPOSITORY_FOLDER_NAME );
	}

	public String getServerPath()
	{
		return serverPath;
	}

	public void setServerPath( String serverPath )
	{
		this.serverPath = serverPath;
	}

	public ZipFile getZipFile()
	{
		return zipFile;
	}

	public void setZipFile( ZipFile zipFile )
	{
		this.zipFile = zipFile;
	}

	public String getUpdateFileVersion()
	{
		return updateFileVersion;
	}

	public void setUpdateFileVersion( String updateFileVersion )
	{
		this.updateFileVersion = updateFileVersion;
	}

	public int getFilesQuantity()
	{
		return filesQuantity;
	}

	public void setFilesQuantity( int filesQuantity )
	{
		this.filesQuantity = filesQuantity;
	}

	public String getRepositoryPath()
	{
		return repositoryPath;
	}

	public void setRepositoryPath( String repositoryPath )
	{
		this.repositoryPath = repositoryPath;
	}

	public String getUpdateName()
	{
		return updateName;
	}

	public void setUpdateName( String updateFileName )
	{
		this.updateName = updateFileName;
	}

	public String getBaseVersion()
	{
		return baseVersion;
	}

	public void setBaseVersion( String baseVersion )
	{
		this.baseVersion = baseVersion;
	}

	/**
	 * Crea un archivo temporal a partir de una instancia de la clase FormFile
	 * @param formFile - archivo a procesar
	 * @return objeto ZipFile
	 * @throws ZipException
	 * @throws IOException
	 */
	private ZipFile getFile( FormFile formFile ) throws ZipException, IOException
	{
		String directoryName = getServerPath();
		File temp = createTempFile( directoryName, formFile );
		ZipFile zf = null;
		try
		{
			zf = new ZipFile( temp );
		}
		catch ( ZipException e )
		{
			if ( zf != null )
			{
				zf.close();
			}
			FileUtils.deleteQuietly( temp );
			throw e;
		}
		return zf;
	}

	private File createTempFile( String directoryName, FormFile formFile ) throws IOException
	{
		File directory = new File( directoryName );
		if ( !directory.exists() )
		{
			directory.mkdir();
		}
		String fileName = directoryName + formFile.getFileName();
		File tempZip = new File( fileName );
		if ( tempZip.exists() )
		{
			FileUtils.deleteQuietly( tempZip );
		}
		FileOutputStream fos = FileUtils.openOutputStream( tempZip );
		try
		{
			IOUtils.write( formFile.getFileData(), fos );
		}
		finally
		{
			fos.close();
		}
		formFile.destroy();
		return tempZip;
	}

	/**
	 * Descomprime el archivo ZIP y procesa su contenido con el fin de identificar
	 * los archivos que se tienen que eliminar, actualizar o crear
	 * @param applicationPath - ruta de la aplicacion en el servidor de aplicaciones
	 * @param temporalPatchPath ruta donde se encuentra el parche temporalmente
	 * @param version version del parche a procesar
	 * @return ruta de la carpeta donde se descomprimio el parche
	 * @throws IOException
	 */
	public static String processFile( String applicationPath, String temporalPatchPath, String version ) throws IOException
	{
		StringBuilder updateFilePath = new StringBuilder( applicationPath );
		updateFilePath.append( MaintenanceConstants.REPOSITORY_FOLDER_NAME ).append( "v" ).append( version ).append( File.separator );
		String patchName = temporalPatchPath.substring( temporalPatchPath.lastIndexOf( File.separator ) + 1 );
		copyPatchFile( updateFilePath.toString(), temporalPatchPath, patchName );
		unZipFile( applicationPath, updateFilePath.toString(), patchName );
		return updateFilePath.append( patchName.substring( 0, patchName.lastIndexOf( "." ) ) ).append( File.separator ).toString();
	}

	/**
	 * Copia el ZIP a la carpeta donde se descomprimira en el servidor de aplicaciones
	 * @param patchPath - ruta donde se va a realizar la copia
	 * @param temporalPatchPath - ruta temporal donde se encuentra actualmente el parche
	 * @param patchName - nombre del archivo ZIP
	 * @throws IOException
	 */
	private static void copyPatchFile( String patchPath, String temporalPatchPath, String patchName ) throws IOException
	{
		File patchPathfolder = new File( patchPath.toString() );
		if ( !patchPathfolder.exists() )
		{
			patchPathfolder.mkdirs();
		}
		File pathPatchFile = new File( patchPath.toString() + patchName );
		File temporalPatchFile = new File( temporalPatchPath );
		FileUtils.copyFile( temporalPatchFile, pathPatchFile, false );
	}

	/**
	 * Descomprime el archivo ZIP y procesa su contenido. En caso de tener que elminar o
	 * modificar un archivo existente realiza una copia del archivo original
	 * @param applicationPath
	 * @param updateFilePath
	 * @param patchName
	 * @throws IOException
	 */
	private static void unZipFile( String applicationPath, String updateFilePath, String patchName ) throws IOException
	{
		String patchNameFolder = FilenameUtils.getBaseName( patchName );
		StringBuilder updateFileDestinyPath = new StringBuilder( updateFilePath ).append( patchNameFolder );
		File updateDestinyFolder = new File( updateFileDestinyPath.toString() );
		FileUtils.forceMkdir( updateDestinyFolder );
		ZipFile zf = null;
		try
		{
			zf = new ZipFile( updateFilePath + patchName );
			// Crear carpeta para guardar los archivos eliminados
			File tempFolder = new File( updateFileDestinyPath.toString() + File.separator + MaintenanceConstants.DELETED_FILES_REPOSITORY_NAME );
			if ( !tempFolder.exists() )
			{
				FileUtils.forceMkdir( tempFolder );
			}
			// Crear carpeta para guardar los nuevos archivos
			tempFolder = new File( updateFileDestinyPath.toString() + File.separator + MaintenanceConstants.NEW_FILES_REPOSITORY_NAME );
			if ( !tempFolder.exists() )
			{
				FileUtils.forceMkdir( tempFolder );
			}
			// Crear carpeta para guardar los archivos que seran o fueron
			// modificados
			tempFolder = new File( updateFileDestinyPath.toString() + File.separator + MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME );
			if ( !tempFolder.exists() )
			{
				FileUtils.forceMkdir( tempFolder );
			}
			// Crear carpeta para guardar los archivos viejos
			tempFolder = new File( updateFileDestinyPath.toString() + File.separator + MaintenanceConstants.OLD_FILES_REPOSITORY_NAME );
			if ( !tempFolder.exists() )
			{
				FileUtils.forceMkdir( tempFolder );
			}
			Enumeration e = zf.entries();
			while ( e.hasMoreElements() )
			{
				ZipEntry ze = (ZipEntry) e.nextElement();
				StringBuilder zipEntryDestinyFolder = new StringBuilder( updateFileDestinyPath ).append( File.separator );
				// Los Scripts se guardan en la carpeta del parche; se ejecutan
				// aparte (executeQueryFiles)
				if ( ze.getName().toLowerCase().endsWith( "sql" ) )
				{
					String scriptPath = zipEntryDestinyFolder.append( ze.getName() ).toString();
					checkInsideFolder( updateFileDestinyPath.toString(), scriptPath );
					ProcessActualizationFile.createFileFromZipEntry( zf, ze, scriptPath );
				}
				// Procesar los archivos de eliminacion
				else if ( ze.getName().toLowerCase().equals( "delete.txt" ) )
				{
					ProcessActualizationFile.processFilesOfDeletedFiles( zf, ze, zipEntryDestinyFolder.toString(), applicationPath );
				}
				// Procesar los archivos de informacion del parche, es decir el
				// Readme.txt y los archivos MF del manifiesto
				else if ( ze.getName().toLowerCase().startsWith( "Readme".toLowerCase() ) || ze.getName().toLowerCase().endsWith( "mf" ) )
				{
					String infoFilePath = zipEntryDestinyFolder.append( ze.getName() ).toString();
					checkInsideFolder( updateFileDestinyPath.toString(), infoFilePath );
					ProcessActualizationFile.createFileFromZipEntry( zf, ze, infoFilePath );
				}
				else
				{
					String originalApplicationFileName = new File( applicationPath, StringUtils.difference( "files/", ze.getName() ) ).getPath();
					if ( originalApplicationFileName.trim().equals( applicationPath.trim() ) )
					{
						continue;
					}
					checkInsideFolder( applicationPath, originalApplicationFileName );
					File originalApplicationFile = new File( originalApplicationFileName );
					// Procesar archivos procesados en carpeta de aplicaciones
					if ( !originalApplicationFile.exists() )
					{
						zipEntryDestinyFolder.append( MaintenanceConstants.NEW_FILES_REPOSITORY_NAME ).append( File.separator ).append( StringUtils.difference( "files/", ze.getName() ) );
						checkInsideFolder( updateFileDestinyPath.toString(), zipEntryDestinyFolder.toString() );
						if ( ze.isDirectory() )
						{
							File file = new File( zipEntryDestinyFolder.toString() );
							FileUtils.forceMkdir( file );
						}
						else
						{
							ProcessActualizationFile.createFileFromZipEntry( zf, ze, zipEntryDestinyFolder.toString() );
						}
					}
					else
					{
						zipEntryDestinyFolder.append( MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME ).append( File.separator ).append( StringUtils.difference( "files/", ze.getName() ) );
						checkInsideFolder( updateFileDestinyPath.toString(), zipEntryDestinyFolder.toString() );
						checkInsideFolder( updateFileDestinyPath.toString(), StringUtils.replace( zipEntryDestinyFolder.toString(), MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME, MaintenanceConstants.OLD_FILES_REPOSITORY_NAME ) );
						File modifiedFilesFolder = new File( zipEntryDestinyFolder.toString() );
						if ( ze.isDirectory() )
						{
							FileUtils.forceMkdir( modifiedFilesFolder );
							File oldFilesFolder = new File( StringUtils.replace( zipEntryDestinyFolder.toString(), MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME, MaintenanceConstants.OLD_FILES_REPOSITORY_NAME ) );
							FileUtils.forceMkdir( oldFilesFolder );
						}
						else
						{
							ProcessActualizationFile.createFileFromZipEntry( zf, ze, zipEntryDestinyFolder.toString() );
							File oldFilesFolder = new File( StringUtils.replace( zipEntryDestinyFolder.toString(), MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME, MaintenanceConstants.OLD_FILES_REPOSITORY_NAME ) );
							FileUtils.copyFile( originalApplicationFile, oldFilesFolder, true );
						}
					}
				}
			}
		}
		catch ( IOException ex )
		{
			FileUtils.deleteQuietly( updateDestinyFolder );
			if ( zf != null )
			{
				zf.close();
			}
			FileUtils.deleteQuietly( new File( updateFilePath + patchName ) );
			throw ex;
		}
		finally
		{
			if ( zf != null )
			{
				zf.close();
			}
		}
	}

	/**
	 * Verifica que la ruta indicada quede dentro de la carpeta base
	 * @param baseFolder - carpeta base
	 * @param path - ruta a verificar
	 * @throws IOException si la ruta queda fuera de la carpeta base
	 */
	private static void checkInsideFolder( String baseFolder, String path ) throws IOException
	{
		String base = new File( baseFolder ).getCanonicalPath();
		String target = new File( path ).getCanonicalPath();
		String basePrefix = base.endsWith( File.separator ) ? base : base + File.separator;
		if ( !target.equals( base ) && !target.startsWith( basePrefix ) )
		{
			throw new IOException( "Zip entry outside of target folder: " + path );
		}
	}

	/**
	 * Crea un archivo a partir de una entrada de un zip
	 * @param zipFile - archivo zip
	 * @param zipEntry - entrada del archivo zip
	 * @param newFilePath - ruta donde se almacenara el archivo creado
	 * @throws IOException
	 */
	private static void createFileFromZipEntry( ZipFile zipFile, ZipEntry zipEntry, String newFilePath ) throws IOException
	{
		File newFile = new File( newFilePath );
		if ( !newFile.exists() )
		{
			FileOutputStream fos = FileUtils.openOutputStream( new File( newFilePath ) );
			InputStream is = null;
			try
			{
				is = zipFile.getInputStream( zipEntry );
				IOUtils.copy( is, fos );
			}
			finally
			{
				IOUtils.closeQuietly( is );
				fos.close();
			}
		}
	}

	/**
	 * Procesa la entrada del archivo ZIP que contiene la lista de los archivos
	 * que se deben eliminar
	 * @param zipFile - archivo zip
	 * @param zipEntry - entrada del archivo
	 * @param uploadFilesPath - carpeta donde se descomprime el parche
	 * @param originalApplicationPath
	 * @throws IOException
	 */
	private static void processFilesOfDeletedFiles( ZipFile zipFile, ZipEntry zipEntry, String uploadFilesPath, String originalApplicationPath ) throws IOException
	{
		String deleteFilesFilePath = uploadFilesPath + MaintenanceConstants.DELETED_FILES_REPOSITORY_NAME;
		String deleteFilePath = uploadFilesPath + "delete.txt";
		createFileFromZipEntry( zipFile, zipEntry, deleteFilePath );
		List lines = FileUtils.readLines( new File( deleteFilePath ) );
		for ( Object lineObject : lines )
		{
			String line = (String) lineObject;
			line = line.replace( '\\', '/' );
			File originalFile = new File( originalApplicationPath + line );
			File destFile = new File( deleteFilesFilePath + line );
			checkInsideFolder( originalApplicationPath, originalFile.getPath() );
			checkInsideFolder( uploadFilesPath, destFile.getPath() );
			if ( originalFile.exists() && !destFile.exists() )
			{
				FileUtils.copyFile( originalFile, destFile );
			}
		}
	}

	private boolean isFileLocked( File file )
	{
		try
		{
			// Get a file channel for the file
			if ( file.exists() )
			{
				FileChannel channel = new RandomAccessFile( file, "rw" ).getChannel();
				// Close the channel
				channel.close();
			}
			// If we get here, the file is not locked or it doesn't exist
			return false;
		}
		catch ( FileNotFoundException e )
		{
			// The file is locked
			log.error( "Unable to update.", e );
			return true;
		}
		catch ( IOException e )
		{
			// The file is locked
			log.error( "Unable to update.", e );
			return true;
		}
	}

	/**
	 * Carga el archivo en la carpeta de aplicativos
	 * @param locale - local de la sesion con la cual se va a elaborar el mensaje de salida
	 * @param applicationPath - ruta de la aplicacion en el servidor de aplicaciones
	 * @return lista de los archivos que se han cargado correctamente, separados por
	 * lineas
	 * @throws IncompleteUpdateFileException
	 * @throws IOException
	 * @throws OldVersionInstalationException
	 * @throws FileCantWriteException
	 */
	public String loadFile( Locale locale, String applicationPath ) throws IncompleteUpdateFileException, IOException, OldVersionInstalationException, FileCantWriteException
	{
		ResourceBundle rb = ResourceBundle.getBundle( "com.obbelio.map.system.maintenance.LocalStrings", locale );
		try
		{
		Enumeration zipEntries = this.getZipFile().entries();
		ZipEntry zipEntry;
		String entryName;
		boolean manifestFile = false;
		ArrayList<String> allFiles = new ArrayList<String>();
		ArrayList<String> newFiles = new ArrayList<String>();
		ArrayList<String> modifiedFiles = new ArrayList<String>();
		List<String> deletedFiles = new ArrayList<String>();
		int quant = 0;
		while ( zipEntries.hasMoreElements() )
		{
			zipEntry = (ZipEntry) zipEntries.nextElement();
			entryName = zipEntry.getName();
			if ( !zipEntry.isDirectory() )
			{
				quant++;
				// Cargar archivos del manifiesto
				if ( entryName.toLowerCase().contains( "manifest.mf" ) )
				{
					manifestFile = true;
					this.loadManifestFile( zipEntry, locale.getLanguage() );
					allFiles.add( entryName );
				}
				// Obtener nombre de los archivos que se tienen que eliminar
				else if ( entryName.toLowerCase().equals( "delete.txt" ) )
				{
					allFiles.add( entryName );
					String deleteFilePath = this.getServerPath() + "delete.txt";
					FileUtils.deleteQuietly( new File( deleteFilePath ) );
					ProcessActualizationFile.createFileFromZipEntry( this.getZipFile(), zipEntry, deleteFilePath );
					List<String> deletedFilesList = FileUtils.readLines( new File( deleteFilePath ) );
					for ( String delFilePath : deletedFilesList )
					{
						String delFile = applicationPath + delFilePath;
						delFile = delFile.replace( '\\', '/' );
						File delTemp = new File( delFile );
						if ( delTemp.exists() )
						{
							if ( isFileLocked( delTemp ) )
							{
								throw new FileCantWriteException();
							}
							deletedFiles.add( delFilePath );
						}
					}
				}
				// Archivos Readme del parche
				else if ( entryName.toLowerCase().startsWith( "Readme".toLowerCase() ) )
				{
					allFiles.add( entryName );
				}
				// Scripts Sql
				else if ( entryName.toLowerCase().endsWith( "sql" ) )
				{
					allFiles.add( entryName );
				}
				else
				{
					// Restarle 'files/' al nombre del Zip Entry para comprar
					// con el archivo original de la carpeta de aplicativos
					String zipFileName = StringUtils.difference( "files/", entryName );
					String originalApplicationFileName = applicationPath + zipFileName;
					File originalApplicationFile = new File( originalApplicationFileName );
					// Procesar archivos procesados en carpeta de aplicaciones
					if ( originalApplicationFile.exists() )
					{
						if ( isFileLocked( originalApplicationFile ) )
						{
							throw new FileCantWriteException();
						}
						modifiedFiles.add( zipFileName );
						allFiles.add( entryName );
					}
					else
					{
						newFiles.add( zipFileName );
						allFiles.add( entryName );
					}
				}
			}
		}
		Comparator comparator = new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				String s1 = (String) o1;
				String s2 = (String) o2;
				return s1.compareToIgnoreCase( s2 );
			}
		};
		if ( !manifestFile )
		{
			throw new IncompleteUpdateFileException();
		}
		Collections.sort( allFiles, comparator );
		Collections.sort( newFiles, comparator );
		Collections.sort( modifiedFiles, comparator );
		Collections.sort( deletedFiles, comparator );
		StringBuilder filesList = new StringBuilder( "<ul>" );
		for ( String string : allFiles )
		{
			filesList.append( "<li>" ).append( string ).append( "</li>" );
		}
		filesList.append( "</ul>" );
		filesList.append( "<br>" ).append( rb.getString("maintenance.addedFiles") );
		if ( !newFiles.isEmpty() )
		{
			filesList.append( "<ul>" );
			for ( String newFile : newFiles )
			{
				filesList.append( "<li>" ).append( newFile ).append( "</li>" );
			}
			filesList.append( "</ul>" );
		}
		else
		{
			filesList.append( " " ).append(rb.getString("maintenance.noFiles")).append( "<br>" );
		}
		filesList.append( "<br>" ).append( rb.getString("maintenance.modifiedFiles") );
		if ( !modifiedFiles.isEmpty() )
		{
			filesList.append( "<ul>" );
			for ( String modifiedFile : modifiedFiles )
			{
				filesList.append( "<li>" ).append( modifiedFile ).append( "</li>" );
			}
			filesList.append( "</ul>" );
		}
		else
		{
			filesList.append( " " ).append( rb.getString("maintenance.noFiles")).append( "<br>" );
		}
		filesList.append( "<br>" ).append(  rb.getString("maintenance.deletedFiles") );
		if ( !deletedFiles.isEmpty() )
		{
			filesList.append( "<ul>" );
			for ( String deletedFile : deletedFiles )
			{
				filesList.append( "<li>" ).append( deletedFile ).append( "</li>" );
			}
			filesList.append( "</ul>" );
		}
		else
		{
			filesList.append( " " ).append( rb.getString("maintenance.noFiles")).append( "<br>" );
		}
		this.setFilesQuantity( quant );
		return filesList.toString();
		}
		finally
		{
			this.getZipFile().close();
		}
	}

	/**
	 * Carga el archivo manifiesto que se encuentra dentro del archivo de actualizacion
	 * para determinar las versiones visible y real de la actualizacion con el fin de
	 * verificar la version actual
	 * @param zipEntry
	 * @param locale
	 * @throws IOException
	 * @throws OldVersionInstalationException si se identifica la version de la
	 * actualizacion como una version antigua que requirio una actualizacion posterior
	 */
	private void loadManifestFile( ZipEntry zipEntry, String locale ) throws IOException, OldVersionInstalationException
	{
		String manifestFileName = this.getServerPath() + StringUtils.difference( "files/", zipEntry.getName() );
		checkInsideFolder( this.getServerPath(), manifestFileName );
		FileUtils.deleteQuietly( new File( manifestFileName ) );
		ProcessActualizationFile.createFileFromZipEntry( this.getZipFile(), zipEntry, manifestFileName );
		List lines = FileUtils.readLines( new File( manifestFileName ), "iso-8859-1" );
		String[] lineValues;
		boolean localizedName = false;
		if ( lines != null )
		{
			for ( Object lin : lines )
			{
				String line = (String) lin;
				lineValues = line.split( ":" );
				if ( lineValues[0].trim().equals( "version" ) )
				{
					this.setUpdateFileVersion( lineValues[1].trim() );
					verifyNewInstalation();
				}
				else if ( lineValues[0].trim().equals( "name_" + locale ) )
				{
					this.setUpdateName( lineValues[1] );
					localizedName = true;
				}
				else if ( lineValues[0].trim().equals( "name" ) )
				{
					if ( !localizedName )
					{
						this.setUpdateName( lineValues[1] );
					}
				}
				else if ( lineValues[0].trim().equals( "baseVersion" ) )
				{
					this.setBaseVersion( lineValues[1] );
				}
			}
		}
	}

	/**
	 * Verifica que la version actual de la aplicacion es menor a la version
	 * de la actualizacion, con el fin de evitar cargar una actualizacion
	 * anterior
	 * @throws OldVersionInstalationException si se identifica la version de la
	 * actualizacion como una version antigua que requirio una actualizacion posterior
	 */
	private void verifyNewInstalation() throws OldVersionInstalationException
	{
		File updateFolder = new File( this.getRepositoryPath() );
		File[] directories = updateFolder.listFiles( new FileFilter()
		{
			@Override
			public boolean accept( File pathname )
			{
				return pathname.isDirectory();
			}
		} );
		if ( directories != null && directories.length > 0 )
		{
			TreeSet<String> names = new TreeSet<String>( Tools.createComparatorByInt() );
			for ( int i = 0; i < directories.length; i++ )
			{
				Collection<File> directoryFiles = FileUtils.listFiles( directories[i], null, false );
				if ( directoryFiles != null && !directoryFiles.isEmpty() )
				{
					names.add( FilenameUtils.getName( directories[i].getAbsolutePath() ).replaceFirst( "v", "" ) );
				}
			}
			String[] characters =
							{ "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
			String actualVersionPath = this.getUpdateFileVersion();
			for ( int i = 0; i < characters.length; i++ )
			{
				String s = characters[i];
				if ( actualVersionPath.contains( s ) || actualVersionPath.contains( s.toUpperCase() ) )
				{
					actualVersionPath = actualVersionPath.replaceAll( s, String.valueOf( i ) );
				}
			}
			// Test if the version is already installed in the application
			if ( !names.add( actualVersionPath ) )
			{
				throw new OldVersionInstalationException();
			}
			// Test if the version is not a new instalation
			String last = names.last();
			if ( !last.equals( actualVersionPath ) )
			{
				throw new OldVersionInstalationException();
			}
		}
	}

	/**
	 * Devuelve la ruta temporal donde se almacenaran los archivos
	 * durante el proceso de actualizacion
	 * @param servletContext el contexto del servlet
	 * @return la ruta temporal donde se almacenaran los archivos
	 * durante el proceso de actualizacion
	 */
	public static String getTemporalPath( ServletContext servletContext )
	{
		File applicationDirectory = (File) servletContext.getAttribute( "javax.servlet.context.tempdir" );
		String serverPath = applicationDirectory.getAbsolutePath();
		// Basado en pruebas se pudo determinar que el servlet en algunas
		// configuraciones tenia la el path temp de la aplicacion sin
		// File.Seperation al final, por lo tanto se lo agregamos.
		if ( !serverPath.endsWith( File.separator ) )
		{
			serverPath = serverPath + File.separator;
		}
		return serverPath + "versionTemp" + File.separator;
	}

	/**
	 * Elimina la carpeta temporal donde se almacena el archivo
	 * @param servletContext
	 * @throws IOException
	 */
	public static void cancelUpdateProcess( ServletContext servletContext ) throws IOException
	{
		String tempPath = ProcessActualizationFile.getTemporalPath( servletContext );
		File tempFolder = new File( tempPath );
		deleteTemporaryFolder( tempFolder );
	}

	/**
	 * Copia los archivos modificados, los nuevos y elimina los archivos
	 * que se desean borrar
	 * @param applicationFolder
	 * @param updateFolder
	 * @param request
	 * @param servletContext
	 * @return un arreglo que contiene el numero de archivos modificados,
	 * el numero de archivos nuevos, el numero de archivos eliminados y
	 * el numero de consultas ejecutadas
	 * @throws SQLException
	 * @throws Exception
	 */
	public static synchronized int[] startUpdateProcess( String applicationFolder, String updateFolder, HttpServletRequest request, ServletContext servletContext ) throws SQLException, Exception
	{
		int[] quantity = new int[4];
		logProperties = new ArrayList<String>();
		Principal principal = (Principal) request.getSession().getAttribute( "user.principal" );
		writeLog( "User=" + principal.getName() );
		writeLog( "Action=update" );
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		writeLog( "Date=" + sdf.format( new Date() ) );
		writeLog( "Modified Files" ); // Este campo no es un Resource porque se graba en un archivo
		String modifiedClassFolder = updateFolder + MaintenanceConstants.MODIFIED_FILES_REPOSITORY_NAME;
		quantity[0] = copyFiles( modifiedClassFolder, applicationFolder );
		writeLog( "New Files" ); // Este campo no es un Resource porque se graba en un archivo
		String newClassFolder = updateFolder + MaintenanceConstants.NEW_FILES_REPOSITORY_NAME;
		quantity[1] = copyFiles( newClassFolder, applicationFolder );
		writeLog( "Deleted Files" ); // Este campo no es un Resource porque se graba en un archivo
		// elimina del sistema los archivos marcados para borrar
		quantity[2] = deleteDeletedFiles( applicationFolder, updateFolder );
		writeLog( "Queries Executed" ); // Este campo no es un Resource porque se graba en un archivo
		quantity[3] = executeQueryFiles( updateFolder, true );
		try
		{
			String logFileName = updateFolder + "Update.properties";
			FileUtils.writeLines( new File( logFileName ), logProperties );
			logProperties = null;
		}
		catch ( Exception e )
		{
		}
		return quantity;
	}

	/**
	 * Devuelve los archivos previos a la actualizacion y elimina la carpeta
	 * temporal donde se instalo la actualizacion
	 * @param applicationFolder
	 * @param updateFolder
	 * @param request
	 * @param servletContext
	 * @throws Exception
	 */
	public static synchronized void startRollbackProcess( String applicationFolder, String updateFolder, HttpServletRequest request, ServletContext servletContext ) throws Exception
	{
		Exception returnException = null;
		Principal principal = (Principal) request.getSession().getAttribute( "user.principal" );
		log.info( "User=" + principal.getName() );
		log.info( "Action=rollback" );
		SimpleDateFormat sdf = new SimpleDateFormat( "MM-dd-yyyy HH:mm" );
		log.info( "Date=" + sdf.format( new Date() ) );
		log.info( "Old Files" );
		String oldClassFolder = updateFolder + MaintenanceConstants.OLD_FILES_REPOSITORY_NAME;
		try
		{
			copyFilesQuietly( oldClassFolder, applicationFolder );
		}
		catch ( Exception e )
		{
			returnException = e;
		}
		log.info( "Deleted Files" );
		String deletedClassFolder = updateFolder + MaintenanceConstants.DELETED_FILES_REPOSITORY_NAME;
		try
		{
			copyFilesQuietly( deletedClassFolder, applicationFolder );
		}
		catch ( Exception e )
		{
			returnException = e;
		}
		log.info( "New Files" );
		try
		{
			deleteNewFiles( applicationFolder, updateFolder );
		}
		catch ( Exception e )
		{
			returnException = e;
		}
		log.info( "Queries Executed" );
		try
		{
			executeQueryFiles( updateFolder, false );
		}
		catch ( Exception e )
		{
			returnException = e;
		}
		if ( returnException == null )
		{
			deleteTemporaryFolder( new File( getTemporalPath( servletContext ) ) );
			File updateFile = new File( updateFolder );
			deleteTemporaryFolder( updateFile.getParentFile() );
		}
		else
		{
			throw returnException;
		}
	}

	/**
	 * Copia los archivos de la carpeta origen sobre la carpeta destino
	 * @param sourceFolder - carpeta origen
	 * @param destinyFolder - carpeta destino
	 * @return el numero de archivos que deben copiarse
	 * @throws IOException
	 */
	private static int copyFiles( String sourceFolder, String destinyFolder ) throws IOException
	{
		File sourceFile = new File( sourceFolder );
		int quantity = 0;
		if ( sourceFile.exists() )
		{
			quantity = FileUtils.listFiles( sourceFile, null, true ).size();
			File destinyFile = new File( destinyFolder );
			FileUtils.copyDirectory( sourceFile, destinyFile, true );
			try
			{
				Collection<File> files = FileUtils.listFiles( sourceFile, null, true );
				if ( files != null && !files.isEmpty() )
				{
					String fileName;
					for ( File file : files )
					{
						fileName = StringUtils.difference( sourceFolder, file.getAbsolutePath() );
						writeLog( fileName.replace( '\\', '/' ) );
					}
				}
			}
			catch ( Exception e )
			{
			}
		}
		return quantity;
	}

	/**
	 * Copia los archivos de la carpeta origen sobre la carpeta destino, cualquier
	 * error que ocurre durante la copia es capturado y almacenado en una variable
	 * que se lanza hasta que se termina el proceso con el fin de no detener el proceso
	 * de copia de los archivos
	 * @param sourceFolder - carpeta origen
	 * @param destinyFolder - carpeta destino
	 * @return el numero de archivos que deben copiarse
	 * @throws IOException
	 */
	private static int copyFilesQuietly( String sourceFolder, String destinyFolder ) throws IOException
	{
		File sourceFile = new File( sourceFolder );
		int quantity = 0;
		IOException error = null;
		if ( sourceFile.exists() )
		{
			quantity = FileUtils.listFiles( sourceFile, null, true ).size();
			try
			{
				Collection<File> files = FileUtils.listFiles( sourceFile, null, true );
				if ( files != null && !files.isEmpty() )
				{
					String fileName;
					for ( File file : files )
					{
						fileName = StringUtils.difference( sourceFolder, file.getAbsolutePath() );
						try
						{
							File destFile = new File( destinyFolder + fileName );
							FileUtils.copyFile( file, destFile, true );
							writeLog( fileName.replace( '\\', '/' ) );
						}
						catch ( IOException ex )
						{
							error = ex;
							log.error( "File could not be rollBacked successfully: " + fileName.replace( '\\', '/' ), ex );
						}
					}
				}
			}
			catch ( Exception e )
			{
			}
			if ( error != null )
			{
				throw error;
			}
		}
		return quantity;
	}

	/**
	 * Elimina de la aplicacion los archivos nuevos de la actualizacion. Esta funcion
	 * se ejecuta para rollback cuando es necesario devolver la version anterior de
	 * la aplicacion
	 * @param applicationFolder - carpeta aplicativa
	 * @param updateFolder - carpeta de actualizacion
	 * @throws IOException
	 */
	private static void deleteNewFiles( String applicationFolder, String updateFolder ) throws IOException
	{
		String deletedFilesFile = updateFolder + MaintenanceConstants.NEW_FILES_REPOSITORY_NAME;
		File direc = new File( deletedFilesFile );
		boolean success;
		IOException error = null;
		if ( direc.exists() )
		{
			Collection<File> files = FileUtils.listFiles( direc, null, true );
			String relativeFilePath;
			for ( File file : files )
			{
				relativeFilePath = StringUtils.substring( StringUtils.replace( file.getAbsolutePath(), direc.getAbsolutePath(), "" ), 1 );
				File relativeFileFile = new File( applicationFolder + relativeFilePath );
				if ( relativeFileFile.exists() )
				{
					success = FileUtils.deleteQuietly( relativeFileFile );
					if ( success )
					{
						writeLog( relativeFilePath );
					}
					else
					{
						if ( relativeFileFile.getName().endsWith( "jar" ) )
						{
							writeLog( "Can not delete the file : '" + relativeFileFile.getName() + "' from '" + relativeFilePath + "' which is OK but could bring some problems." );
						}
						else
						{
							error = new IOException( "File could not be deleted successfully: " + applicationFolder + relativeFilePath );
							log.error( "File could not be deleted successfully: " + applicationFolder + relativeFilePath );
						}
					}
				}
			}
			if ( error != null )
			{
				throw error;
			}
		}
	}

	/**
	 * Elimina los archivos listados en el archivo delete.txt de la carpeta
	 * de actualizacion
	 * @param applicationFolder - carpeta aplicativa
	 * @param updateFolder - carpeta de actualizacion
	 * @return numero de archivos que se eliminaron
	 * @throws IOException
	 */
	private static int deleteDeletedFiles( String applicationFolder, String updateFolder ) throws IOException
	{
		String deletedFilesFile = updateFolder + "delete.txt";
		File deletedFiles = new File( deletedFilesFile );
		int quantity = 0;
		String deletedFilePath;
		if ( deletedFiles.exists() )
		{
			List lines = FileUtils.readLines( new File( deletedFilesFile ) );
			if ( lines != null )
			{
				for ( Object lin : lines )
				{
					String line = (String) lin;
					deletedFilePath = applicationFolder + line;
					deletedFilePath = deletedFilePath.replace( '\\', '/' );
					File deletedFileFile = new File( deletedFilePath );
					checkInsideFolder( applicationFolder, deletedFilePath );
					if ( deletedFileFile.exists() )
					{
						boolean success = FileUtils.deleteQuietly( new File( deletedFilePath ) );
						if ( !success )
						{
							throw new IOException( "File could not be deleted successfully: " + deletedFilePath );
						}
						writeLog( line.replace( '\\', '/' ) );
						quantity++;
					}
				}
			}
		}
		return quantity;
	}

	/**
	 * Crea o elimina las tablas en la base de datos de acuerdo a la version actualizada
	 * o rollback que se ejecuto
	 * @param updateFolder - carpeta actualizada
	 * @param isUpdate - flag que indica si se actulizo la versoin o se rollbackeo la version
	 * previamente cargada
	 * @return numero de consultas ejecutadas
	 * @throws IOException
	 * @throws SQLException
	 */
	private static int executeQueryFiles( String updateFolder, boolean isUpdate ) throws IOException, SQLException
	{
		int quantity = 0;
		// Crear el path de los queryFiles de acuerdo a la base de datos, la
		// base de datos se saca a partir del nombre del archivo Ejemplo:
		// update_mysql.sql
		StringBuilder queryFilePath = new StringBuilder( updateFolder ).append( MaintenanceConstants.SQL_FILES_REPOSITORY_NAME );
		if ( isUpdate )
		{
			queryFilePath.append( "update" );
		}
		else
		{
			queryFilePath.append( "rollback" );
		}
		queryFilePath.append( "_" ).append( StatsDataSource.getUrlPrefix() ).append( ".sql" );
		File queryFile = new File( queryFilePath.toString() );
		if ( !queryFile.exists() )
		{
			queryFilePath = new StringBuilder( updateFolder ).append( MaintenanceConstants.SQL_FILES_REPOSITORY_NAME );
			if ( isUpdate )
			{
				queryFilePath.append( "update" );
			}
			else
			{
				queryFilePath.append( "rollback" );
			}
			queryFilePath.append( ".sql" );
		}
		queryFile = new File( queryFilePath.toString() );
		if ( queryFile.exists() )
		{
			Connection con = null;
			KMSScriptRunner scriptRunner;
			FileReader fileReader = null;
			StringWriter sw;
			PrintWriter pw;
			sw = new StringWriter();
			pw = new PrintWriter( sw );
			try
			{
				fileReader = new FileReader( queryFilePath.toString() );
				con = StatsDataSource.getDataSource().getConnection();
				scriptRunner = new KMSScriptRunner( con, false, true );
				scriptRunner.setLogWriter( pw );
				// Ejecucion del script
				scriptRunner.runScript( fileReader );
				// Hacer un commit
				con.commit();
				// Registro de la bitacora
				quantity = scriptRunner.getQueriesQuantity();
				writeLog( sw.getBuffer().toString() );
			}
			catch ( SQLException e )
			{
				if ( con != null )
				{
					con.rollback();
				}
				throw e;
			}
			finally
			{
				if ( con != null )
				{
					con.close();
				}
				if ( fileReader != null )
				{
					fileReader.close();
				}
				pw.close();
				sw.close();
			}
		}
		return quantity;
	}

	/**
	 * Elimina la carpeta temporal que se crea para realizar la descompresion del
	 * archivo zip en el servidor
	 * @param tempFolder - carpeta temporal
	 * @throws IOException
	 */
	public static void deleteTemporaryFolder( File tempFolder ) throws IOException
	{
		FileUtils.deleteQuietly( tempFolder );
	}

	/**
	 * Incluye un string al archivo de log de actualizacion
	 * @param text
	 */
	private static void writeLog( String text )
	{
		log.info( text );
		if ( logProperties == null )
		{
			logProperties = new ArrayList<String>();
		}
		logProperties.add( text );
	}

	public String getUpdateFileName()
	{
		return updateFileName;
	}

	public void setUpdateFileName( String updateFileName )
	{
		this.updateFileName = updateFileName;
	}
}
