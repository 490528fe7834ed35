/*
 * Holds one parsed document's metadata, such as file name, dates, author, title and counts,
 * together with an ordered list of Fragment objects. getWholeText flattens each fragment's titles,
 * text, footers, image text, notes and comments into one delimited string. asMap turns the
 * document into nested insertion-ordered maps, dropping fragment keys listed in the parser
 * settings. The settings passed to the constructor are read only by asMap.
 */
package com.alvitra.lib.utils.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StDocument {

    private String FileName;
    private String SemanticPath;

    private String DocExtension;
    private Date CreatedOn, ModifiedOn;
    private String Author;
    private String Title;

    /**
     * Pages, Words, Images and Paragraphs keep whatever callers set; nothing here derives them
     * from Content.
     */
    private int Pages;
    private int Words;
    private int Images;

    private int Paragraphs;

    /**
     * Starts empty, so getWholeText returns "" and asMap yields an empty Content list until
     * fragments are added; setContent replaces the list reference itself.
     */
    private List<Fragment> Content = new LinkedList<>();

    /**
     * Read only by asMap for excluded field names; being transient, Java serialization skips it.
     */
    private transient FileParserSettings settings;

    public StDocument(FileParserSettings settings) {
        this.settings = settings;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public String getSemanticPath() {
        return SemanticPath;
    }

    public void setSemanticPath(String semanticPath) {
        this.SemanticPath = semanticPath;
    }

    public Date getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.CreatedOn = createdOn;
    }

    public Date getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.ModifiedOn = modifiedOn;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        this.Author = author;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public List<Fragment> getContent() {
        return Content;
    }

    public void setContent(List<Fragment> content) {
        this.Content = content;
    }

    /**
     * Get Whole Text. Aggregate all text elements into one string.
     */
    public String getWholeText(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (Fragment fragment : Content) {
            // Each non-empty part is preceded by the delimiter, so the result begins with it; one
            // fragment with titles "A" and text "B" and delimiter "\n" gives "\nA\nB".
            if (fragment.getTitles() != null && !fragment.getTitles().isEmpty())
                sb.append(delimiter).append(fragment.getTitles());

            if (fragment.getText() != null && !fragment.getText().isEmpty())
                sb.append(delimiter).append(fragment.getText());

            if (fragment.getFooters() != null && !fragment.getFooters().isEmpty())
                sb.append(delimiter).append(fragment.getFooters());

            // Image text gets a delimiter on both sides and is not checked for null or empty, so
            // an image followed by notes leaves two delimiters in a row.
            if (fragment.getImages() != null)
                for (Image img : fragment.getImages())
                    sb.append(delimiter).append(img.getText()).append(delimiter);

            if (fragment.getNotes() != null && !fragment.getNotes().isEmpty())
                sb.append(delimiter).append(fragment.getNotes());

            if (fragment.getComments() != null && !fragment.getComments().isEmpty())
                sb.append(delimiter).append(fragment.getComments());
        }
        return sb.toString();
    }

    /**
     * Get Whole Text. Aggregate all text elements into one string.
     * The default delimiter is '\n'
     */
    public String getWholeText() {
        return getWholeText("\n");
    }

    public String getDocExtension() {
        return DocExtension;
    }

    public void setDocExtension(String docExtension) {
        this.DocExtension = docExtension;
    }

    public int getPages() {
        return Pages;
    }

    public void setPages(int pages) {
        Pages = pages;
    }

    public int getWords() {
        return Words;
    }

    public void setWords(int words) {
        Words = words;
    }

    public int getImages() {
        return Images;
    }

    public void setImages(int images) {
        Images = images;
    }

    public int getParagraphs() {
        return Paragraphs;
    }

    public void setParagraphs(int paragraphs) {
        Paragraphs = paragraphs;
    }

    //region Serialization

    public Map asMap() {
        List<Map> fragments = new ArrayList<>();
        for (Fragment p : Content) {
            Map<String, Object> fragmentDto = new LinkedHashMap<>();
            fragmentDto.put("Id", p.getId());
            fragmentDto.put("Titles", p.getTitles());
            fragmentDto.put("Text", p.getText());
            fragmentDto.put("Footers", p.getFooters());
            fragmentDto.put("Notes", p.getNotes());
            fragmentDto.put("Comments", p.getComments());

            fragmentDto.put("OutlineLevel", p.getOutlineLevel());
            fragmentDto.put("Images", p.getImages());

            // Exclude fields
            if (settings.getExcludedFields() != null) {
                List<String> exclFields = settings.getExcludedFields();
                for (String fName : exclFields)
                    fragmentDto.remove(fName);
            }

            fragments.add(fragmentDto);
        }

        // LinkedHashMap keeps keys in insertion order, so consumers see them in the order put
        // here, with Content last.
        Map stDoc = new LinkedHashMap<String, Object>();
        stDoc.put("FileName", FileName);
        stDoc.put("SemanticPath", SemanticPath);

        stDoc.put("DocExtension", DocExtension);
        stDoc.put("CreatedOn", CreatedOn);
        stDoc.put("ModifiedOn", ModifiedOn);
        stDoc.put("Author", Author);
        stDoc.put("Title", Title);
        stDoc.put("Pages", Pages);
        stDoc.put("Words", Words);
        // This is the integer count from setImages, not the fragments' image lists, which appear
        // under the same key inside each fragment map.
        stDoc.put("Images", Images);
        stDoc.put("Paragraphs", Paragraphs);
        stDoc.put("Content", fragments);

        return stDoc;
    }

    //endregion
}
