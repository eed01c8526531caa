// Stand-in for the host's PersistenceEntry: one key path of the store, a value file or a folder on disk.
package com.inet.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A node of the store: it holds a value (bytes or a string) or child nodes.
 */
public final class PersistenceEntry {

    private final Path file;

    private final String path;

    PersistenceEntry( Path file, String path ) {
        this.file = file;
        this.path = path;
    }

    /**
     * @param subPath a key path below this entry; a leading "/" is ignored
     * @return the entry below this one
     */
    public PersistenceEntry resolve( String subPath ) {
        PersistenceEntry entry = this;
        for( String name : subPath.split( "/" ) ) {
            if( !name.isEmpty() ) {
                entry = new PersistenceEntry( entry.file.resolve( name ), entry.path + '/' + name );
            }
        }
        return entry;
    }

    /**
     * @return the last element of the key path
     */
    public String getName() {
        return file.getFileName().toString();
    }

    /**
     * @return the key path, starting with "/"
     */
    public String getPath() {
        return path;
    }

    /**
     * @return true if a value or any child is stored here
     */
    public boolean exists() {
        return Files.exists( file );
    }

    /**
     * @return the direct children, sorted by name
     */
    public List<PersistenceEntry> getChildren() {
        return list( 1, "*" );
    }

    /**
     * @param pattern a glob for the names, e.g. "*"
     * @return all entries below this one whose name matches
     */
    public List<PersistenceEntry> search( String pattern ) {
        return list( Integer.MAX_VALUE, pattern );
    }

    private List<PersistenceEntry> list( int depth, String pattern ) {
        if( !Files.isDirectory( file ) ) {
            return List.of();
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher( "glob:" + pattern );
        try( Stream<Path> files = Files.walk( file, depth ) ) {
            return files.filter( f -> !f.equals( file ) && matcher.matches( f.getFileName() ) ).sorted()
                        .map( f -> resolve( file.relativize( f ).toString().replace( '\\', '/' ) ) ).collect( Collectors.toList() );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return the stored value, or null if none is stored
     * @throws IOException if reading fails
     */
    public InputStream getInputStream() throws IOException {
        return Files.isRegularFile( file ) ? Files.newInputStream( file ) : null;
    }

    /**
     * @return a stream whose bytes replace the value when it is closed
     */
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                store( toByteArray() );
            }
        };
    }

    /**
     * @return the stored value as UTF-8 text, or null if none is stored
     */
    public String getString() {
        try {
            return Files.isRegularFile( file ) ? Files.readString( file ) : null;
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @param value the text to store as the value
     */
    public void setString( String value ) {
        try {
            store( value.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    private void store( byte[] data ) throws IOException {
        Files.createDirectories( file.getParent() );
        Files.write( file, data );
    }

    /**
     * Removes the value stored here, and folders that become empty.
     */
    public void deleteValue() {
        if( Files.isRegularFile( file ) ) {
            deleteTree();
        }
    }

    /**
     * Removes this entry with everything below it, and folders that become empty.
     */
    public void deleteTree() {
        Path root = Persistence.getInstance().resolve( "" ).file;
        try {
            if( Files.exists( file ) ) {
                try( Stream<Path> files = Files.walk( file ) ) {
                    for( Path f : (Iterable<Path>)files.sorted( Comparator.reverseOrder() )::iterator ) {
                        Files.delete( f );
                    }
                }
            }
            for( Path dir = file.getParent(); dir != null && dir.startsWith( root ) && !dir.equals( root ) && isEmpty( dir ); dir = dir.getParent() ) {
                Files.delete( dir );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    private static boolean isEmpty( Path dir ) throws IOException {
        try( Stream<Path> files = Files.list( dir ) ) {
            return files.findAny().isEmpty();
        }
    }
}
