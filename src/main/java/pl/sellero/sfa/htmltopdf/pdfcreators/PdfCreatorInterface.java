/*
 * Declares the page-oriented PDF writer that the HTML converter drives. It covers printing text
 * and images, line breaks, lines and backgrounds. It also covers the current page, X and Y
 * position, gravity, margins, font, colour and size limits.
 */
package pl.sellero.sfa.htmltopdf.pdfcreators;

import pl.sellero.sfa.htmltopdf.properties.intermediates.PageGravity;

public interface PdfCreatorInterface {

	public void addNewPage() throws Exception;

	public void editPage(int pageNo) throws IllegalArgumentException;

	public float measureTextHeight(String text) throws Exception;

	/**
	 * printBody passes each trimmed, non-empty run of text found between tags.
	 */
	public void printText(String text) throws Exception;

	public void printTextWithNl(String text) throws Exception;

	public void printImage(String filePath, int imageWidth, int imageHeight)
			throws Exception;

	public void println() throws Exception;

	public void println(float height) throws Exception;

	public void setBold(boolean bold) throws Exception;

	public void setDefaultFont() throws Exception;

	public void drawHorizontalLine(int width, int length) throws Exception;

	public void drawVerticalLine(float posX, float height, int width) throws Exception;

	public void paintBackGround(float heightBg) throws Exception;

	/**
	 * printPdf calls this once, after the whole body has been printed.
	 */
	public void savePdf() throws Exception;

	public void setPageXstartPos(int posX);

	public int getPageXstartPos();

	public void setCurrentPageYpos(float posY);

	public float getCurrentPageYpos();
	
	public void setColumnWidth(int columnWidth);

	public void setPageGravity(PageGravity gravity);

	public PageGravity getPageGravity();

	public int getCurrentPageIdx();

	public int getBackgroundColor();

	public int getPageMargin();

	public void setFontSize(int fontSize);

	public void setBackgroundColor(int color);

	public void setBackgroundColor(String color);

	public void setMaxHeight(int height);

	public int getMaxHeight();

	public int getMaxWidth();

	void setMaxWidth(int maxWidth);

	void resetMaxWidth();

	void resetMaxHeight();
}
