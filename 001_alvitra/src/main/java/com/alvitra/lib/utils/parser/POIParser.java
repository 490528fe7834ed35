/*
 * Turns DOCX, PPT and PPTX input into an StDocument made of Fragment objects, choosing the route
 * by the type field in parse. DOCX paragraphs are either emitted one per paragraph that has text
 * or images, or grouped by a configured level window whose entries LevelType parses and whose
 * matches LevelNode records. PPTX slides become one fragment each, with titles, text, table text,
 * footers, comments and notes; PPT slides yield titles, footers and concatenated text. Pictures
 * are processed once up front by processPictures into a map keyed by picture file name, which DOCX
 * paragraphs and PPTX picture shapes then look up.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.UtilitiesException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hslf.model.HeadersFooters;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTable;
import org.apache.poi.hslf.usermodel.HSLFTableCell;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFComments;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.presentationml.x2006.main.CTComment;

/**
 * Parses documents of type DOCX, PPT and PPTX.
 */
public class POIParser extends FileParser {
	/**
	 * Accepted values of the PPTX table, row and cell separator options, mapped to actual strings
	 * by getPPTSeparatorString.
	 */
	private String NEW_LINE_SEPARATOR_TYPE = "nl";
	private String SPACE_SEPARATOR_TYPE = "space";
	private String ITEM_SEPARATOR_TYPE = "item";

	public POIParser(Session session, InputStream is, String fileName, FileParserSettings options) {
		super(session, is, fileName, options);
	}

	@Override
	public StDocument parse() throws Exception {
		
		// Dispatches on the detected type; any type other than the three handled here yields null
		// rather than an exception.
		if (type.equals(PPTX_TYPE)) {
			return parsePPTX();
		} 
		
		if (type.equals(PPT_TYPE)) {
			return parsePPT();
		} 
		
		if (type.equals(DOCX_TYPE)) {
			return parseDOCX();
		} 
		
		return null;
	}	
	
	
	/*
	 * Retrieves the text of the specified header style/level, by searching up
	 * the inheritance tree if needed
	 */
	private static String getTitleLvl(XWPFDocument doc, XWPFParagraph para) {
		// The outline level is zero-based, so level 0 becomes "h1" and level 2 becomes "h3"; a
		// paragraph with no level found anywhere is labelled "Paragraph", the label the level
		// window compares against.
		int lvl = _getTitleLvl(doc, para);
		return (lvl == -1) ? "Paragraph" : ("h" + (lvl + 1));
	}

	/*
	 * Retrieves the level of the specified header style/level, by searching up
	 * the inheritance tree if needed
	 */
	private static int _getTitleLvl(XWPFDocument doc, XWPFParagraph para) {
		// Each lookup below sits in its own try block because any link in the chain (properties,
		// style, based-on style) may be absent and throw; a failure just falls through to the next
		// source, ending at -1.
		int titleLvl = -1;
		
		//try level from paragraph
		try {
			if (para.getCTP().getPPr().getOutlineLvl()!=null) {
				return para.getCTP().getPPr().getOutlineLvl().getVal().intValue();
			}
		} catch (Exception e) {}
		
		//try level from style
		try {
			if (doc.getStyles().getStyle(para.getStyle()).getCTStyle().getPPr().getOutlineLvl() != null)
				return doc.getStyles().getStyle(para.getStyle()).getCTStyle().getPPr().getOutlineLvl().getVal().intValue();
		} catch (Exception e) {}
		
		//try base style level
		try {
			// Only one step up the based-on chain is checked: the paragraph's style's parent
			// style, not that style's parent.
			if (doc.getStyles().getStyle(doc.getStyles().getStyle(para.getStyle()).getCTStyle().getBasedOn().getVal()).getCTStyle().
					getPPr().getOutlineLvl() != null) {
				String styleName = doc.getStyles().getStyle(para.getStyle()).getCTStyle().getBasedOn().getVal();
				return doc.getStyles().getStyle(styleName).getCTStyle().getPPr().getOutlineLvl().getVal().intValue();
			}
		} catch (Exception e) {}

		return titleLvl;
	}

	/**
	 * One parsed entry of the level window: a heading such as "h2", or a paragraph selector, where
	 * listIndex is set only for the SINGLE form.
	 */
	public static class LevelType {
		enum Type {HEADING, SINGLE, MULTI, MERGE}
		boolean isParagraph;
		Type type;
		int listIndex;

		public LevelType (boolean isParagraph, Type type, int listIndex) {
			this.isParagraph = isParagraph;
			this.type = type;
			this.listIndex = listIndex;
		}

		public static LevelType parse (String stype) {
			// Matches selectors like "Paragraph[2]"; the captured digits become a one-based
			// position inside a run of consecutive body paragraphs.
			String singleRegex = "Paragraph\\["+"(\\d+)"+"\\]";
			boolean isPar = false;
			int listIndex = 0;
			Type type = null;

			// Accepted forms: "Paragraph[*]" gives MULTI (every paragraph of the run as its own
			// fragment), "Paragraph+" gives MERGE (the run merged into one fragment),
			// "Paragraph[n]" gives SINGLE, and "h" followed by digits gives HEADING; anything else
			// throws.
			if (stype.equals("Paragraph[*]")) {
				isPar = true;
				type = Type.MULTI;
			} else if (stype.equals("Paragraph+")) {
				isPar = true;
				type = Type.MERGE;
			} else if (stype.matches(singleRegex)) {
				isPar = true;
				type = Type.SINGLE;
				Pattern reg = Pattern.compile(singleRegex);
				Matcher res = reg.matcher(stype);
				res.find();
				listIndex = Integer.valueOf(res.group(1));
			} else if (stype.matches("h\\d+")) {
				type = Type.HEADING;
			} else {
				throw new DataspaceException("Wrong level:"+stype);
			}

			return new LevelType(isPar, type, listIndex);
		}
	}

	/**
	 * Paragraph indexes (into the filtered paragraph list) chosen for one window entry; SEPARATE
	 * emits one fragment per index, MERGE folds them all into a single fragment.
	 */
	public static class LevelNode {
		enum Type {SEPARATE, MERGE}
		Type type = Type.SEPARATE;
		List<Integer> indexes = new ArrayList<>();

		public LevelNode () {
		}

		public LevelNode (Type type, List<Integer> indexes) {
			this.type = type;
			this.indexes = indexes;
		}

		public void add (Integer item) {
			this.indexes.add(item);
		}

		public void addAll (List<Integer> items) {
			this.indexes.addAll(items);
		}
	}

	/**
	 * Parses the document of type DOCX.
	 *
	 * @throws IOException
	 */
	private StDocument parseDOCX() throws IOException {
		XWPFDocument doc = new XWPFDocument(is);
		StDocument stdoc = new StDocument(settings);

		// Document metadata comes from the package's core and extended properties; the paragraph
		// and image counts are taken from the parsed model instead.
		POIXMLProperties.CoreProperties props = doc.getProperties().getCoreProperties();
		stdoc.setAuthor(props.getCreator());
		stdoc.setCreatedOn(props.getCreated());
		stdoc.setModifiedOn(props.getModified());
		stdoc.setTitle(props.getTitle());

		POIXMLProperties.ExtendedProperties extProps = doc.getProperties().getExtendedProperties();
		stdoc.setPages(extProps.getPages());
		stdoc.setWords(extProps.getWords());
		stdoc.setParagraphs(doc.getParagraphs().size());
		stdoc.setImages(doc.getAllPictures().size());
		// Null when image processing is disabled in settings; populateImages then attaches
		// nothing.
		Map<String, Image> images = processPictures(PictureData.XWPFtoPictureData(doc.getAllPictures()));

		List<String> levels = settings.getLevelWindow();

		if ((levels != null) && (!levels.isEmpty())) {
			// validate the level window before parsing
			for (String windowLevel:levels)
				LevelType.parse(windowLevel);

			// Empty paragraphs are dropped so that every index in outLvls refers to the same
			// paragraph in pars.
			List<XWPFParagraph> pars = doc.getParagraphs()
					.stream()
					.filter(f->(f.getText()!=null) && (!f.getText().isEmpty()))
					.collect(Collectors.toList());

			int idx = 1;
			AtomicInteger imageIdx = new AtomicInteger(1);
			List<String> outLvls = pars.stream().map(p->getTitleLvl(doc, p)).collect(Collectors.toList());

			int i = 0;
			// At each position i the whole window is matched against consecutive outline labels;
			// on a full match its paragraphs become fragments and i moves past the paragraphs
			// consumed, otherwise i advances by one and that paragraph is not emitted.
			while (i < outLvls.size()) {
				List<LevelNode> intersec = new ArrayList<>();

				for (int j = 0; j < levels.size(); j++) {
					// A window that would run past the last paragraph counts as no match.
					if (i+j >= outLvls.size()) {
						intersec.clear();
						break;
					}

					String outLvl = outLvls.get(i+j), lvl = levels.get(j);
					LevelType levelType = LevelType.parse(lvl);
					// Any paragraph selector matches the label "Paragraph"; headings must match
					// exactly, so "h2" in the window matches only "h2".
					if (levelType.isParagraph)
						lvl = "Paragraph";

					if (!outLvl.equals(lvl)) {
						intersec.clear();
						break;
					}

					LevelNode levelNode = new LevelNode();
					if (levelType.isParagraph) {
						List<Integer> prepIdx = new ArrayList<>();
						// Collects the run of consecutive "Paragraph" labels starting at this
						// position; the next window entry is still compared at i+j+1, not after
						// the run.
						int k = i+j;
						while ((k <= (outLvls.size()-1)) && (outLvls.get(k).equals("Paragraph"))) { prepIdx.add(k); k++; }
						if (levelType.type.equals(LevelType.Type.SINGLE)) {
							// The selector index is one-based, so "Paragraph[2]" over a run at
							// positions 4,5,6 picks 5; an index beyond the run adds nothing.
							if (levelType.listIndex <= prepIdx.size())
								levelNode.add(prepIdx.get(levelType.listIndex-1));
						} else if (levelType.type.equals(LevelType.Type.MERGE)) {
							levelNode.type = LevelNode.Type.MERGE;
							levelNode.addAll(prepIdx);
						} else {
							levelNode.addAll(prepIdx);
						}
					} else {
						levelNode.add(i+j);
					}

					intersec.add(levelNode);
				}

				// Trace with window ["h1","Paragraph+"] and labels [h1, Paragraph, Paragraph, h2]:
				// at i=0 the heading gives a fragment with id 1 and i becomes 1, then paragraphs 1
				// and 2 merge into a second fragment also with id 1 and i becomes 3; idx becomes
				// 2; at i=3 "h2" fails against "h1", so i becomes 4 and the loop ends.
				if (!intersec.isEmpty()) {
					for (LevelNode levelNode:intersec) {
						if (levelNode.type.equals(LevelNode.Type.SEPARATE)) {
							for (int parsIdx:levelNode.indexes) {
								Fragment fragment = new Fragment(settings);
								fragment.setId(idx);
								fragment.setText(pars.get(parsIdx).getText());
								fragment.setOutlineLevel(getTitleLvl(doc, pars.get(parsIdx)));
								populateImages(pars.get(parsIdx), fragment, images, imageIdx);

								stdoc.getContent().add(fragment);
								i++;
							}
						} else {
							Fragment baseFragment = new Fragment(settings);
							baseFragment.setId(idx);
							baseFragment.setOutlineLevel("Paragraph");

							for (int parsIdx:levelNode.indexes) {
								Fragment fragment = new Fragment(settings);
								fragment.setText(pars.get(parsIdx).getText());
								fragment.setOutlineLevel(getTitleLvl(doc, pars.get(parsIdx)));
								populateImages(pars.get(parsIdx), fragment, images, imageIdx);

								i++;
								baseFragment.merge(fragment);
							}

							stdoc.getContent().add(baseFragment);
						}
					}

					// All fragments produced by one window match share the same id; idx moves on
					// once per match.
					idx++;
				} else {
					i++;
				}
			}
		} else {
			// Without a level window every paragraph is considered, including empty ones, and ids
			// are assigned only to the fragments actually kept, so they stay consecutive.
			int idx = 1;
			AtomicInteger ai = new AtomicInteger(1);
			for (XWPFParagraph ph : doc.getParagraphs()) {
				Fragment fragment = new Fragment(settings);
				fragment.setId(idx);
				fragment.setText(ph.getText());
				fragment.setOutlineLevel(getTitleLvl(doc, ph));

				populateImages(ph, fragment, images, ai);
				// skip fragments without text and images
				if (isPageAddedToDocx(fragment)) {
					stdoc.getContent().add(fragment);
					idx++;
				}
			}
		}

		return stdoc;
	}

	private boolean isPageAddedToDocx(Fragment fragment) {
		// Keeps a fragment when it has text or at least one attached image, so an image-only
		// paragraph still becomes a fragment.
		return (!fragment.getText().isEmpty() || !fragment.getImages().isEmpty());
	}

	/**
	 * Images are found through the embedded pictures of each run and matched by picture file name;
	 * pictures missing from the map (too small, or whose processing failed) are skipped. The
	 * shared counter numbers images across the whole document in order of appearance.
	 */
	private void populateImages(XWPFParagraph ph, Fragment fragment, Map<String, Image> imageMap, AtomicInteger ai) {
		if (imageMap == null) {
			return;
		}

		for (XWPFRun run : ph.getRuns()) {
			for (XWPFPicture pict : run.getEmbeddedPictures()) {
				XWPFPictureData pictData = pict.getPictureData();
				Image image = imageMap.get(pictData.getFileName());
				if (image != null) {
					image.setId(ai.getAndIncrement());
					fragment.getImages().add(image);
				}
			}
		}
	}

	/**
	 * Parses ppt file.
	 *
	 * @return structure
	 * @throws IOException
	 */
	public StDocument parsePPT() throws IOException {
		StDocument structure = new StDocument(settings);
		
		HSLFSlideShow hss = new HSLFSlideShow(is);
		int idx = 1;
		// Slide ids start at 1 and follow slide order.
		for (HSLFSlide hslfSlide : hss.getSlides()) {
			Fragment slide = new Fragment(settings);

			HeadersFooters headersFooters = hslfSlide.getHeadersFooters();
			slide.setTitles(hslfSlide.getTitle());
			slide.setFooters(headersFooters.getFooterText());
			slide.setId(idx);

			StringBuilder content = new StringBuilder();
			// Text and table cell texts are appended with no separator between them; picture
			// shapes add nothing here.
			for (HSLFShape hslfShape : hslfSlide.getShapes()) {

				if (hslfShape instanceof HSLFTextShape) {
					String text = ((HSLFTextShape) hslfShape).getText();		
					content.append(text);
				} else if (hslfShape instanceof HSLFTable) {
					System.out.println("HSLFTable");
					
					int rowSize = ((HSLFTable) hslfShape).getNumberOfRows();
					int columnSize = ((HSLFTable) hslfShape).getNumberOfColumns();
					// Cells are read row by row, left to right; a null cell is skipped.
					for (int rowNum = 0; rowNum < rowSize; ++rowNum) {
						for (int columnNum = 0; columnNum < columnSize; ++columnNum) {
							HSLFTableCell cell = ((HSLFTable) hslfShape).getCell(rowNum, columnNum);
							if (cell != null) {
								content.append(cell.getText());
							}
						}
					}
				} else if (hslfShape instanceof HSLFPictureShape) {
				}
			}
			slide.setText(content.toString());
			structure.getContent().add(slide);
			
			idx++;
		}

		return structure;
	}
	
	/**
	 * Maps "nl" to a newline, "space" to a single space and "item" to the configured item
	 * separator option, or to an empty string when that option is unset; any other value throws,
	 * which aborts parsePPTX.
	 */
	private String getPPTSeparatorString(String type) throws UtilitiesException {
		if (type.equals(NEW_LINE_SEPARATOR_TYPE)) {
			return "\n";
		} else if (type.equals(SPACE_SEPARATOR_TYPE)) {
			return " ";
		} else if (type.equals(ITEM_SEPARATOR_TYPE)) {
			String itemOption = (String)settings.getOption(FileParserSettings.ESC_PPT_ITEM_OPTION);
			return (itemOption == null) ? "" : itemOption;
		} else {
			throw new UtilitiesException("Separator type '" + type + "' does not exist.");
		}
	}

	
	/**
	 * Parses pptx file.
	 * 
	 * @throws Exception 
	 */
	public StDocument parsePPTX() throws Exception {
		StDocument structure = new StDocument(settings);
		
		XMLSlideShow xss = new XMLSlideShow(is);

		POIXMLProperties.CoreProperties props = xss.getProperties().getCoreProperties();
		structure.setAuthor(props.getCreator());
		structure.setCreatedOn(props.getCreated());
		structure.setModifiedOn(props.getModified());
		structure.setTitle(props.getTitle());

		POIXMLProperties.ExtendedProperties exProps = xss.getProperties().getExtendedProperties();
		// Pages is the slide count, while words and paragraphs come from the extended properties.
		structure.setPages(xss.getSlides().size());
		structure.setWords(exProps.getWords());
		structure.setImages(xss.getPictureData().size());
		structure.setParagraphs(exProps.getParagraphs());

		Map<String, Image> images = processPictures(PictureData.XSLFtoPictureData(xss.getPictureData()));
		
		int idx = 1;
		for (XSLFSlide xslfSlide : xss.getSlides()) {
			Fragment slide = new Fragment(settings);

			slide.setId(idx);
			List<String> titles = new LinkedList<>();
			StringBuilder textContent = new StringBuilder();
			List<String> footers = new LinkedList<>();
			
			// Image ids restart at 1 on every slide, unlike DOCX where they run across the
			// document.
			int imIdx = 1;

			for (XSLFShape xslfShape : xslfSlide.getShapes()) {
				if (xslfShape instanceof XSLFTextShape) {
					String shapeName = xslfShape.getShapeName();
					String text = ((XSLFTextShape) xslfShape).getText();
					
					// Text shapes are classified by shape name, case-insensitively; "Title" is
					// checked first, so a shape whose name contains both words counts as a title.
					// Other text is appended, each followed by a newline.
					if (StringUtils.containsIgnoreCase(shapeName, "Title")) {
						titles.add(text);
					} else if (StringUtils.containsIgnoreCase(shapeName, "footer")) {
						footers.add(text);
					} else {
						textContent.append(text).append("\n");
					}
				} else if (xslfShape instanceof XSLFTable) {
					int rowSize = ((XSLFTable) xslfShape).getNumberOfRows();
					int columnSize = ((XSLFTable) xslfShape).getNumberOfColumns();
					
					// table prefix
					String tableSepType = (String)settings.getOption(FileParserSettings.ESC_PPT_TABLE_OPTION, SPACE_SEPARATOR_TYPE);
					String tablePrefix = getPPTSeparatorString(tableSepType);
					if (rowSize > 0) {
						textContent.append(tablePrefix);
					}
					
					// row prefix
					String rowSepType = (String)settings.getOption(FileParserSettings.ESC_PPT_TABLE_ROW_OPTION, SPACE_SEPARATOR_TYPE);
					String rowPrefix = getPPTSeparatorString(rowSepType);
					
					// cell prefix
					String cellSepType = (String)settings.getOption(FileParserSettings.ESC_PPT_TABLE_CELL_OPTION, SPACE_SEPARATOR_TYPE);
					String cellPrefix = getPPTSeparatorString(cellSepType);
					
					// Every present cell is preceded by the cell separator and every row is
					// followed by the row separator; with all three set to "space", a 2x2 table
					// a,b / c,d adds " " + " a b " + " c d ".
					for (int rowNum = 0; rowNum < rowSize; ++rowNum) {
						StringBuilder rowContent = new StringBuilder();
						
						for (int columnNum = 0; columnNum < columnSize; ++columnNum) {
							XSLFTableCell cell = ((XSLFTable) xslfShape).getCell(rowNum, columnNum);
							if (cell != null) {
								rowContent.append(cellPrefix).append(cell.getText());
							}
						}
						rowContent.append(rowPrefix);
						textContent.append(rowContent);
					}
				} else if (xslfShape instanceof XSLFPictureShape && images != null) {
					XSLFPictureData pictData = ((XSLFPictureShape) xslfShape).getPictureData();
					Image image = images.get(pictData.getFileName());
					if (image != null && !image.getText().isEmpty()) {
						image.setId(imIdx++);
						slide.getImages().add(image);
					}
				}
			}
			
			// Titles, text and footers are set only when something was found, so empty slides
			// leave the fragment's own defaults in place.
			if (!titles.isEmpty()) {
				slide.setTitles(String.join("\n", titles));
			}
			
			if (textContent.length() != 0) {
				slide.setText(textContent.toString());
			}
			
			if (!footers.isEmpty()) {
				slide.setFooters(String.join("\n", footers));
			}
			
			slide.setComments(getXSlideComments(xslfSlide));
			slide.setNotes(getXNotes(xslfSlide));

			structure.getContent().add(slide);
			idx++;
		}

		return structure;
	}

	/**
	 * Returns the texts of all slide comments joined by newlines, or null when the slide has none.
	 */
	private String getXSlideComments(XSLFSlide xslfSlide) {
		List<String> commentsList = new LinkedList<>();
		
		XSLFComments comments = xslfSlide.getComments();
		if (comments != null) {
			for (CTComment comment : comments.getCTCommentsList().getCmArray()) {
				commentsList.add(comment.getText());
			}
		}
		
		if (!commentsList.isEmpty()) {
			return String.join("\n", commentsList);
		} else {
			return null;
		}
	}


	/**
	 * Returns the note texts joined by newlines, or null when nothing is left; empty texts and
	 * texts made only of digits, such as "3", are left out.
	 */
	private String getXNotes(XSLFSlide xslfSlide) {
		List<String> noteList = new LinkedList<>();

		XSLFNotes notes = xslfSlide.getNotes();
		if (notes != null) {
			for (XSLFShape s : notes) {
				XSLFTextShape ts = (XSLFTextShape)s;
				String text = ts.getText();
				if (!text.isEmpty() && !text.matches("^\\d+$")) {
					noteList.add(text);
				}
			}
		}

		if (!noteList.isEmpty()) {
			return String.join("\n", noteList);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when image processing is unavailable; callers use null to mean no images.
	 * Otherwise every picture at least imageMinSize bytes long (all pictures when that setting is
	 * null) is processed on a fixed pool of getImageParallelDegree threads.
	 */
	private Map<String, Image> processPictures(List<PictureData> pictures) {
		if (!settings.imageProcessingAvailable()) {
			return null;
		}

		Map<String, Image> images = new HashMap<>();
		int threadNum = settings.getImageParallelDegree();
		ExecutorService executorService = Executors.newFixedThreadPool(threadNum);
		List<Future<Image>> futures = new LinkedList<>();
		Integer imageMinSize = settings.getImageMinSize();

		for (PictureData pict:pictures) {
			if (imageMinSize != null) {
				if (pict.getData().length < imageMinSize) {
					continue;
				}
			}

			futures.add(executorService.submit(()-> {
				String imageText = processImage(pict.getData());
				Image image = new Image(settings);
				image.setFile(pict.getFileName());
				image.setText(imageText);
				return image;
			}));
		}

		// Results are collected in submission order, each get blocking until its task finishes; a
		// task that failed or was interrupted is skipped, and pictures sharing a file name keep
		// the last result.
		for (Future<Image> res:futures) {
			Image img;

			try {
				img = res.get();
			} catch (InterruptedException | ExecutionException e) {
				continue;
			}

			if (img == null) {
				continue;
			}

			images.put(img.getFile(), img);
		}

		// Called only after every future has been waited on, so no task is still running when the
		// pool is shut down.
		executorService.shutdown();
		return images;
	}

}
