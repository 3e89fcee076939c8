/*
 * Copies the file named by -tmpName into the -tmpPath directory, under the URL-decoded -docid
 * name, when run as "-function create" with its four named options. main checks the arguments by
 * fixed position, then calls create, which checks -fileError and that the source exists before
 * passing the copy to CopyFile. Each outcome ends with a text line and then a numeric status line:
 * 0 for success, 500 for a failed create and 400 for bad arguments. -version given alone prints
 * the version instead.
 */
package dorbedor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DorbeDor {

    /** les arguments en chaine de caracteres */
    private static String argFunction = "-function";
    /**
     * The only function value main recognizes; any other value leads to usage.
     */
    private static String argFunctionCreate = "create";
    private static String argDocId = "-docid";
    private static String argTmpName = "-tmpName";
    private static String argFileError = "-fileError";
    private static String argVersion = "-version";
    private static String argPathTmp = "-tmpPath";

    public static void main(String[] args) {
        String Function = "";
        String DocId = "";
        String TmpName = "";
        String FileError = "";
        String pathTmp = "";
        boolean checkCreate;

        if (args.length >= 1) {
            // -version counts only when it is the sole argument, so "-version x" falls through to
            // usage.
            if (args.length == 1 && args[0].equalsIgnoreCase(DorbeDor.argVersion)) {
                DorbeDor.version();
            } else if (args[0].equalsIgnoreCase(DorbeDor.argFunction)) {

                // Guards args[1] when "-function" is given alone; the length check below then
                // fails and usage exits.
                Function = args.length > 1 ? args[1] : "";

                /* Vérifie si la fonction est appelée avec le bon nombre d'argument */
                if (args.length == 10
                        && Function.equalsIgnoreCase(DorbeDor.argFunctionCreate)
                        && args[2].equalsIgnoreCase(DorbeDor.argDocId)
                        && args[4].equalsIgnoreCase(DorbeDor.argTmpName)
                        && args[6].equalsIgnoreCase(DorbeDor.argFileError)
                        && args[8].equalsIgnoreCase(DorbeDor.argPathTmp)
                        ) {
                    /**
                     * Décode le DocId (encodé URL en UTF-8) pour supporter les caractères spéciaux
                     */
                    try {
                        DocId = URLDecoder.decode(args[3], "UTF-8");
                        TmpName = args[5];
                        FileError = args[7];
                        pathTmp = args[9];
                    } catch (UnsupportedEncodingException ex) {
                        // Resetting all four values makes create return false, because an empty
                        // fileError is not "0", so the run reports 500.
                        DocId = "";
                        TmpName = "";
                        FileError = "";
                        pathTmp = "";
                    }
                } else {
                    // usage calls System.exit(1) and never returns, so the dispatch below is
                    // reached only after a successful parse.
                    DorbeDor.usage();
                }
            } else {
                DorbeDor.usage();
            }
        } else {
            DorbeDor.usage();
        }
        // Only a fully parsed create call reaches here with Function set, since usage and version
        // both end the process.
        if (Function.equalsIgnoreCase(DorbeDor.argFunctionCreate)) {
            checkCreate = DorbeDor.create(FileError, TmpName,DocId,pathTmp);
            if (checkCreate) {
                System.out.println("Traitement global OK");
                System.out.println("0");
            } else {
                System.out.println("Erreur interne");
                System.out.println("500");
            }
        }
    }
    /**
     * Returns true only when _fileError is exactly "0" (case-sensitive), _tmpName names an
     * existing file and the copy succeeds; every other case, including any exception, yields
     * false.
     */
    private static boolean create(String _fileError,String _tmpName,String _docId,String _pathTmp) {
        System.out.println("Debut create");
        File temporaryFile;

        try {
            
            if (_fileError.equals("0")) {
                
                System.out.println("file error egal 0");

                temporaryFile = new File(_tmpName);
                
                System.out.println("temporary file creer");
                
                if (temporaryFile.exists()) {
                    System.out.println(temporaryFile.getAbsolutePath()+" existe");
                    System.out.println("pathTmp="+_pathTmp);
                    System.out.println("docId="+_docId);
                    
                    File tmpFileSrc = new File(_tmpName);
                    // The destination is the decoded document id, resolved as a child of the
                    // _pathTmp directory.
                    File tmpFileDst = new File(_pathTmp,_docId);
                    
                    boolean checkCopy = CopyFile(tmpFileSrc,tmpFileDst);
                    
                    tmpFileSrc = null;
                    tmpFileDst = null;
                    
                    if(checkCopy==false){
                        System.out.println("check copy NOK");
                        return false;
                    }else{
                        System.out.println("check copy OK");
                        return true;
                    }

                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println("ERREUR catcher");
            System.out.println("e.getMessage = " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns false when src is missing, when a missing dst can't be created, or when any I/O
     * exception occurs.
     */
    public static boolean CopyFile (File src,File dst){
        FileOutputStream fout = null;
        FileInputStream finp = null;

        try{
            // An existing destination is truncated by the output stream.
            if(!src.exists()){
                return false;
            }
            if(!dst.exists()){
                if(!dst.createNewFile()){
                    return false;
                }
            }
            fout = new FileOutputStream(dst);
            finp = new FileInputStream(src);

            // The byte count is taken once from available() before copying, and the loop copies
            // exactly that count.
            int size = finp.available();
            int counter = 0;

            /* copie par blocs de 4096 octets au plus */
            while((size-counter)>0){
                byte[] datatmp;
                if((size-counter)>4096){
                    datatmp = new byte[4096];
                    counter+=4096;
                }else{
                    datatmp = new byte[size-counter];
                    counter += size-counter;
                }
                int read = finp.readNBytes(datatmp, 0, datatmp.length);
                // Writing only the count actually read keeps a short read at end of stream from
                // adding unfilled zero bytes.
                fout.write(datatmp, 0, read);
                fout.flush();
                
            }
            finp.close();
            fout.close();
            return true;
        }catch(Exception e) {
            System.out.println("Fonction CopyFile ERREUR catcher");
            System.out.println("e.getMessage = " + e.getMessage());
            return false;
        }finally{
            // Close failures are ignored, so they can't change the returned result.
            try{
                if(finp != null){ finp.close(); }
                if(fout != null){ fout.close(); }
            }catch(Exception e){
            }
        }
    }
    
    /**
     * Prints help, then the "400" status line, and ends the process with exit code 1.
     */
    protected static void usage() {
        System.out.println("Arguments are : -function, -docid, -tmpName, -fileError, -tmpPath");
        System.out.println("The only way to use this tool is : ");
        System.out.println("\t -function theFunction -docid theDocId -tmpName theTmpName -fileError theFileError -tmpPath theTmpPath \n");
        System.out.println("Other arguments : -version" );
        System.out.println("\t -version \t print the version information for this tool");
        System.out.println("Parametres incorrectes");
        System.out.println("400");
        System.exit(1);
    }

    /**
     * Prints the version banner and ends the process with exit code 0.
     */
    protected static void version() {
        System.out.println("");
        System.out.println("DorbeDor v. 0.0.0.1 beta");
        System.out.println("");
        System.exit(0);
    }
}
