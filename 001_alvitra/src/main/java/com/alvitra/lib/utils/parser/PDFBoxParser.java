/*
 * Turns a PDF read from the inherited input stream into an StDocument holding its metadata and one
 * Fragment per page with that page's text. The loaded document is split into single-page
 * documents, and each page's text is extracted in page order. When image processing is available,
 * each page's embedded images are encoded as PNG, numbered across the whole document and passed to
 * processImage on a thread pool. The text returned for each image is then matched back to that
 * page's images by number, and images left without text are dropped.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.session.Session;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFBoxParser extends FileParser {

    public PDFBoxParser(Session session, InputStream is, String type, FileParserSettings settings) {
        super(session, is, type, settings);
    }

    @Override
    public StDocument parse() throws IOException {
        StDocument structure = new StDocument(settings);
        PDDocument document = PDDocument.load(is);

        PDDocumentInformation info = document.getDocumentInformation();
        // The author is filled from the document's creator entry, not its author entry.
        structure.setAuthor(info.getCreator());
        structure.setTitle(info.getTitle());
        if (info.getCreationDate() != null) {
            structure.setCreatedOn(info.getCreationDate().getTime());
        }
        if (info.getModificationDate()!= null) {
            structure.setModifiedOn(info.getModificationDate().getTime());
        }

        Splitter splitter = new Splitter();
        // The default Splitter yields one document per page, so the list size is the page count.
        List<PDDocument> pages = splitter.split(document);
        structure.setPages(pages.size());

        Iterator<PDDocument> iterator = pages.listIterator();
        PDFTextStripper pdfStripper = new PDFTextStripper();
        // Fragment ids start at 1. Image ids are incremented before use, so the first image gets
        // id 1 and the final imIdx is the total image count.
        int idx = 1;
        int imIdx = 0;
        List<PictureData> pictureDataList = new ArrayList<>();
        while (iterator.hasNext()) {
            Fragment fragment = new Fragment(settings);
            PDDocument pd = iterator.next();
            // When image processing is unavailable, no images are collected and imIdx stays 0.
            if (settings.imageProcessingAvailable()) {
                List<RenderedImage> images = getImagesFromPDF(pd);
                if (images != null) {
                    for (RenderedImage image : images) {
                        imIdx++;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", baos);
                        byte[] bytes = baos.toByteArray();
                        // The PictureData carries the PNG bytes, no file name, and the
                        // document-wide id that links it back to the Image added to this fragment.
                        pictureDataList.add(new PictureData(bytes, null, imIdx));
                        Image img = new Image(settings);
                        img.setId(imIdx);
                        fragment.getImages().add(img);
                    }
                }
            }

            fragment.setId(idx);
            // Each pd holds a single page, so the reused stripper returns just that page's text.
            fragment.setText(pdfStripper.getText(pd));
            structure.getContent().add(fragment);
            idx++;
        }
        document.close();

        structure.setImages(imIdx);

        // A null result means image processing is unavailable, and the fragments are left
        // untouched.
        Map<Integer, Image> processedImages = processPictures(pictureDataList);
        if (processedImages != null) {
            for (Fragment fragment : structure.getContent()) {
                // keep only images for which text was recognized
                List<Image> filteredIm = fragment.getImages().stream()
                        .map(im -> {
                            // Images skipped for size, or whose task failed, have no entry, keep a
                            // null text and are removed by the filter below.
                            if (processedImages.containsKey(im.getId())) {
                                im.setText(processedImages.get(im.getId()).getText());
                            }
                            return im;
                        })
                        .filter(im -> im.getText() != null && !im.getText().isEmpty())
                        .collect(Collectors.toList());
                fragment.setImages(filteredIm);
            }
        }

        return structure;
    }

    /**
     * Collects images from each page's resources, including images nested inside form XObjects.
     */
    public List<RenderedImage> getImagesFromPDF(PDDocument document) throws IOException {
        List<RenderedImage> images = new ArrayList<>();
        for (PDPage page : document.getPages()) {
            images.addAll(getImagesFromResources(page.getResources()));
        }
        return images;
    }

    /**
     * Recurses into form XObjects and decodes image XObjects. Any other XObject type is ignored,
     * and null resources give an empty list.
     */
    private List<RenderedImage> getImagesFromResources(PDResources resources) throws IOException {
        List<RenderedImage> images = new ArrayList<>();
        if (resources != null) {
            if (resources.getXObjectNames() != null) {
                for (COSName xObjectName : resources.getXObjectNames()) {
                    PDXObject xObject = resources.getXObject(xObjectName);
                    if (xObject instanceof PDFormXObject) {
                        // form XObjects may contain nested images
                        images.addAll(getImagesFromResources(((PDFormXObject) xObject).getResources()));
                    } else if (xObject instanceof PDImageXObject) {
                        images.add(((PDImageXObject) xObject).getImage());
                    }
                }
            }
        }
        return images;
    }

    private Map<Integer, Image> processPictures(List<PictureData> pictures) {
        // Returns null rather than an empty map so the caller can skip the filtering step
        // entirely.
        if (!settings.imageProcessingAvailable()) {
            return null;
        }
        Map<Integer, Image> images = new HashMap<>();
        int threadNum = settings.getImageParallelDegree();
        // The pool size comes from settings and must be positive, or Executors throws
        // IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(threadNum);
        List<Future<Image>> futures = new LinkedList<>();
        Integer imageMinSize = settings.getImageMinSize();
        for (PictureData pict : pictures) {
            // The minimum is compared to the PNG byte length, not the pixel size. For example,
            // with a minimum of 1000, an 800-byte PNG is never processed.
            if (imageMinSize != null && pict.getData().length < imageMinSize) {
                continue;
            }
            futures.add(executorService.submit(() -> {
                String text = processImage(pict.getData());
                Image processed = new Image(settings);
                processed.setFile(pict.getFileName());
                processed.setText(text);
                processed.setId(pict.getId());
                return processed;
            }));
        }
        for (Future<Image> res : futures) {
            Image img;
            try {
                // Results are collected in submission order, and each get blocks until that image
                // is done.
                img = res.get();
            } catch (InterruptedException|ExecutionException e) {
                // A failed or interrupted task drops only that image. The rest are still
                // collected.
                continue;
            }
            if (img == null) {
                continue;
            }
            // The key is the id assigned in parse, so the lookups there find this entry.
            images.put(img.getId(), img);
        }
        // Shutdown runs after every future has been read, so no work is pending and the pool
        // threads are released.
        executorService.shutdown();
        return images;
    }

}
