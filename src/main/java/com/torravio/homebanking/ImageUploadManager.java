/*
 * Checks and stores image files sent in a multipart request. uploadImage parses the request with
 * commons-fileupload and, for each file part, checks its content type against the imageContentType
 * list of the images properties, its byte size and its pixel size. It then writes the bytes to
 * path plus fileName plus the type's extension. A non-multipart request or the first failing check
 * throws a TorravioException coded HB016 to HB019; parts already written stay on disk.
 * getImageExtension holds the last accepted type's extension and getRealFileName the last written
 * name.
 */
package com.torravio.homebanking;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImageUploadManager {

    private HttpServletRequest request;

    /**
     * Bytes a part may keep in memory before DiskFileItemFactory moves it to a temporary file.
     */
    private int sizeThreshold;

    private long imageMaxSizeInBytes;

    /**
     * Inclusive pixel limits: with height 600 and width 800, an 800 x 600 image passes and an 801
     * x 600 one fails.
     */
    private int imageHeight;

    private int imageWidth;

    /**
     * Base name without extension; every accepted part is written under it, differing only by
     * extension.
     */
    private String fileName;

    private String imageExtension;

    private String realFileName;

    /**
     * Joined to the file name by plain concatenation, so it must carry its own trailing separator.
     */
    private String path;

    public ImageUploadManager(HttpServletRequest pRequest, int pSizeThreshold, long pImageMaxSizeInBytes,
            int pImageHeight, int pImageWidth, String pFileName, String pPath) {
        this.request = pRequest;
        this.sizeThreshold = pSizeThreshold;
        this.imageMaxSizeInBytes = pImageMaxSizeInBytes;
        this.imageHeight = pImageHeight;
        this.imageWidth = pImageWidth;
        this.fileName = pFileName;
        this.path = pPath;

    }

    public void uploadImage() throws Exception {
        boolean isMultipart = ServletFileUpload.isMultipartContent(this.getRequest());
        if (isMultipart) {

            DiskFileItemFactory factory = new DiskFileItemFactory();

            factory.setSizeThreshold(sizeThreshold);

            ServletFileUpload upload = new ServletFileUpload(factory);

            List<FileItem> items = upload.parseRequest(getRequest());

            Iterator<FileItem> it = items.iterator();
            while (it.hasNext()) {
                FileItem fileItem = it.next();
                if (!fileItem.isFormField()) {

                    // The type check must come first, because it sets imageExtension, which
                    // saveImage uses for the name.
                    if (this.isImageContentType(fileItem.getContentType())) {

                        if (fileItem.getSize() <= imageMaxSizeInBytes) {
                            // The dimension check reads and closes one stream from the part; the
                            // bytes written come separately from get.
                            if (this.isRightSized(fileItem.getInputStream())) {

                                this.saveImage(fileItem.get());
                            } else {
                                throw new TorravioException(
                                        "HB018",
                                        "LA IMAGEN DEL ARCHIVO {0} DEBE TENER DIMENSIONES MENORES O IGUALES A {1} X {2}",
                                        new Object[] { fileItem.getName(), this.imageWidth, this.imageHeight });
                            }

                        } else {
                            throw new TorravioException("HB017",
                                    "EL ARCHIVO {0} DEBE TENER UN TAMANIO MENOR O IGUAL A {1} DE BYTES", new Object[] {
                                            fileItem.getName(), imageMaxSizeInBytes });
                        }

                    } else {
                        throw new TorravioException("HB016",
                                "EL ARCHIVO {0} NO ES UNA IMAGEN O NO TIENE UNA EXTENSION VALIDA", new Object[] { fileItem
                                        .getName() });
                    }
                }

            }
        } else {
            throw new TorravioException("HB019",
                    "LA PETICION PROCESADA NO ES DEL TIPO multipart/form-data", new Object[] {});
        }

    }

    /**
     * ImageIO returns null for data it cannot decode, which counts as wrong size and leads to
     * HB018; the stream is closed even when reading throws.
     */
    private boolean isRightSized(InputStream inputStream) throws Exception {

        BufferedImage image;
        try {
            image = ImageIO.read(inputStream);
        } finally {
            inputStream.close();
        }

        if (image != null && image.getHeight() <= this.imageHeight && image.getWidth() <= this.imageWidth) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reloads the images properties on each call and needs an exact, case-sensitive match; on a
     * match the extension is the text after the last slash, e.g. "image/png" gives "png".
     */
    private boolean isImageContentType(String contentType) throws Exception {
        PropertiesHandler ps = new PropertiesHandler("images");
        List<String> types = ps.getList("imageContentType");
        for (String type : types) {
            if (type.compareTo(contentType) == 0) {
                this.imageExtension = contentType.substring(contentType.lastIndexOf("/") + 1);
                return true;
            }
        }
        return false;

    }

    /**
     * createNewFile leaves an existing file in place, and the stream then overwrites its contents.
     */
    private void saveImage(byte[] b) throws Exception {
        this.realFileName = this.fileName + "." + this.imageExtension;
        File file = new File(this.path + this.realFileName);
        file.createNewFile();
        FileOutputStream os = new FileOutputStream(file);

        os.write(b);

        os.close();

    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public String getImageExtension() {
        return imageExtension;
    }

}
