// Stand-in for the host's maintenance plug-in: zips persistence folders.
package com.inet.maintenance.api.backup;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Moves persistence folders into zip files and back.
 */
public class BackupHelper {

    /**
     * Writes every stored value below the folder into a zip, named by its path relative to the folder.
     * @param folder the persistence folder
     * @param zip the zip file to write
     * @param progress receives the progress
     * @throws IOException if reading or writing fails
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zip, FileProgress progress ) throws IOException {
        Map<String, byte[]> values = new LinkedHashMap<>();
        for( PersistenceEntry entry : folder.search( "*" ) ) {
            try( InputStream in = entry.getInputStream() ) {
                if( in != null ) {
                    values.put( entry.getPath().substring( folder.getPath().length() + 1 ), in.readAllBytes() );
                }
            }
        }
        int done = 0;
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( zip ) ) ) {
            for( Map.Entry<String, byte[]> value : values.entrySet() ) {
                out.putNextEntry( new ZipEntry( value.getKey() ) );
                out.write( value.getValue() );
                progress.progressUpdate( ++done * 100 / values.size(), values.size() );
            }
        }
    }

    /**
     * Stores every file of the zip below the folder.
     * @param zip the zip file
     * @param folder the persistence folder
     * @param clear whether to delete the folder's content first
     * @param progress receives the progress
     * @throws IOException if reading or writing fails
     */
    public void extractZipIntoFolder( Path zip, PersistenceEntry folder, boolean clear, FileProgress progress ) throws IOException {
        try( ZipFile file = new ZipFile( zip.toFile() ) ) {
            if( clear ) {
                folder.deleteTree();
            }
            List<? extends ZipEntry> entries = Collections.list( file.entries() );
            int done = 0;
            for( ZipEntry entry : entries ) {
                try( InputStream in = file.getInputStream( entry ); OutputStream out = folder.resolve( entry.getName() ).getOutputStream() ) {
                    in.transferTo( out );
                }
                progress.progressUpdate( ++done * 100 / entries.size(), entries.size() );
            }
        }
    }
}
