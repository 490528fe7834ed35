/*
 * A multi-line console line editor. It keeps the command being typed as a list of StringBuilder
 * lines plus a cursor (line index and column), and mirrors each edit onto a Terminal by printing
 * text and issuing clears and relative cursor moves. Editing calls (append, newline, backspace,
 * del) change the buffer and repaint the affected tail and the lines below. Movement calls (back,
 * forward and their alt and ctrl forms) map the cursor to wrapped terminal rows through
 * getPositionCoord, and fall back to clearing and repainting the screen when the command is taller
 * than the terminal. reset, run by the constructor, leaves one empty line, so
 * lines.get(currentLine) is valid from the start.
 */
package com.alvitra.tools.console;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.tools.console.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete CommandReader; all screen output goes through the protected print and println helpers,
 * so a subclass can redirect it by overriding them.
 */
public class AbstractCommandReader implements CommandReader{

	/**
	 * One builder per logical line, without the prompt or a newline character; the joining methods
	 * at the end put the separators back.
	 */
	protected List<StringBuilder> lines;
	protected int currentLine;
	/**
	 * Column within the current line, from 0 to its length; the prompt width is not included and
	 * is added when converting to screen coordinates.
	 */
	protected int currentPosition;
	/**
	 * Set by every edit or cursor move and cleared by reset; isPositionChanged reads it.
	 */
	protected boolean positionChanged = false;
	protected Terminal terminal;
	
	public AbstractCommandReader(Terminal terminal){
		this.terminal = terminal;
		reset();
	}
	
	/**
	 * Clears only the buffer and cursor; nothing is written to the terminal, so callers redraw or
	 * move the screen cursor themselves.
	 */
	public void reset(){
		lines = new ArrayList<StringBuilder>();
		currentLine = 0;
		currentPosition = 0;
		lines.add(new StringBuilder());
		positionChanged(false);
	}
	
	public void positionChanged(boolean positionChanged){
		this.positionChanged = positionChanged;
	}
	
	@Override
	public boolean newline(String continuationPrompt, String delimiter) {
		StringBuilder line = lines.get(currentLine);
		if (currentLine == lines.size() - 1 
				&& (delimiter.equals("\n") 
					|| (currentLine == 0 && line.toString().trim().length() == 0)
					|| line.toString().trim().endsWith(delimiter)
					|| (currentLine == 0 && line.toString().trim().startsWith("//"))) ){
			return true;
		}
		//write new line char.
		Coord coords = getCurrentPositionCoord(continuationPrompt);
		// Splits only when the cursor is on the final terminal row of a wrapped line. With width
		// 80, a prompt of 2 and a 100-character line, the cursor at column 10 has y 0 and
		// linescount 2, so nothing happens and false is returned.
		if (coords.y != (coords.linescount - 1))
			return false;
		// Text after the cursor is erased on screen and moved into a new line inserted right after
		// the current one.
		if (currentPosition < line.length()){
			terminal.clearforward(line.length() - currentPosition);
			currentLine++;			
			lines.add(currentLine, new StringBuilder().append(line.substring(currentPosition)));
			line.delete(currentPosition, line.length());
		} else {
			currentLine++;			
			lines.add(currentLine, new StringBuilder());
		}
		line  = lines.get(currentLine);
		currentPosition = 0;
		println();
		terminal.getPrintStream().print(continuationPrompt);		
		print(line.toString());
		//from lines below, we make like they not exist.
		if (currentLine + 1 < lines.size()){
			//clear from back the lines below..
			int offset = lines.get(currentLine + 1).length() - line.length();
			// The row being overwritten showed the old, longer text now one line further down; the
			// surplus characters are blanked and the cursor stepped back.
			if (offset > 0){
				terminal.clearforward(offset);
				terminal.back(offset);
			}
		}
		//clear the rest of console and move up
		int dy = 0;
		// dy counts every terminal row printed below the cursor row, so the cursor can be moved
		// back up to the new line afterwards.
		dy += getCurrentPositionCoord(continuationPrompt).y;
		for (int i = currentLine + 1; i < lines.size(); i++){
			println();
			terminal.getPrintStream().print(continuationPrompt);		
			print(lines.get(i).toString());
			if (i + 1 < lines.size()){
				//clear from back the lines below..
				int offset = lines.get(i + 1).length() - lines.get(i).length();
				if (offset > 0){
					terminal.clearforward(offset);
					terminal.back(offset);
				}
			}
			// we add in the followings the index of the row in extended prompt.
			dy += getPositionCoord(continuationPrompt, lines.get(i)).y + 1;
		}
		// The cursor ends at the end of the last printed line; dx brings it back to just after the
		// continuation prompt, which is column 0 of the new line.
		int dx = continuationPrompt.length() -
				getPositionCoord(continuationPrompt, lines.get(lines.size() - 1)).x;
		terminal.setPositionRelative(dx, -dy);
		positionChanged(true);		
		return false;
	}

	@Override
	public void append(String prompt, char c) {		
		StringBuilder line = lines.get(currentLine);
		// When lines follow, an insert is dropped if the line already reaches the last column of
		// its final row, because wrapping would need a row that the next line occupies.
		if (lines.size() > 1 && currentLine < lines.size() - 1) {
			Coord coord = getPositionCoord(prompt, line);
			if (coord.y == coord.linescount - 1 && 
					coord.x >= terminal.getWidth() - 1)
				return;
		}
		line.insert(currentPosition, c);
		currentPosition++;
		print(c);
		print(line.substring(currentPosition));
		// Example: "abd" with the cursor at 2 and 'c' typed becomes "abcd" with the cursor at 3.
		// "c" and "d" are printed, then back(1) puts the cursor before "d".
		terminal.back(line.length() - currentPosition);
		positionChanged(true);		
	}
	
	@Override
	public void append(String continuationPrompt, String s) {		
		List<String> strings = StringUtils.split(s,'\n');
		String firstLineTail = "";
		for (int i = 0; i < strings.size(); i++){
			String line = strings.get(i);
			if (i == 0) {
				StringBuilder lineBuilder = lines.get(currentLine);
				lineBuilder.insert(currentPosition, line);
				currentPosition += line.length();
				print(line);
				if (strings.size() == 1){
					print(lineBuilder.substring(currentPosition));
					terminal.back(lineBuilder.length() - currentPosition);
				} else {
					//clear tail and move to next line..
					//clear from back the lines below..
					int offset = lineBuilder.length() - currentPosition - line.length();
					if (offset > 0){
						terminal.clearforward(offset);
						terminal.back(offset);
					}
					// The tail must be taken out of the builder before the new lines are added, so
					// it appears only once, after the last piece.
					firstLineTail = lineBuilder.substring(currentPosition);
					lineBuilder.setLength(currentPosition);
					println();
					print(continuationPrompt);
					currentPosition = 0;
					currentLine++;
					lines.add(currentLine, new StringBuilder());
				}
			} else if (i == strings.size() - 1){
				lines.get(currentLine).append(line).append(firstLineTail);
				print(line);
				print(firstLineTail);
				terminal.back(firstLineTail.length());
				// The cursor lands after the last pasted piece and before the reattached tail.
				currentPosition = line.length();
			} else {
				lines.get(currentLine).append(line);
				print(line);
				if (currentLine + 1 < lines.size()){
					//clear from back the lines below..
					int offset = lines.get(currentLine + 1).length() - line.length();
					if (offset > 0){
						terminal.clearforward(offset);
						terminal.back(offset);
					}
				}
				println();
				print(continuationPrompt);
				currentLine++;
				lines.add(currentLine, new StringBuilder());
			}			
		}
		positionChanged(true);
	}

	
	@Override
	public void clearCommandLastLine(String prompt) {
		if (currentLine == lines.size() - 1){
			terminal.back(currentPosition);
		} else {			
			//set position to last line.
			terminal.setPositionRelative(-currentPosition, lines.size() - currentLine - 1);
			currentLine = lines.size() - 1;
		}
		StringBuilder line = lines.get(currentLine);
		//clear till the end
		terminal.clearforward(line.length());
		terminal.back(line.length());
		reset();
		terminal.back(prompt.length());
		terminal.getPrintStream().print(prompt);
	}

	@Override
	public void clearCommandTillTheEnd(String prompt) {
		for (int i = currentLine + 1; i < lines.size(); i++){
			println();
			terminal.clearforward(prompt.length() + lines.get(i).length());
			terminal.back(prompt.length() + lines.get(i).length());
		}
		if ((lines.size() - currentLine - 1) > 0)
			terminal.setPositionRelative(0, -(lines.size() - currentLine - 1));
	}

	
	@Override
	public void backspace(String continuationPrompt) {
		if (currentPosition == 0) {
			if (currentLine == 0)
				return;
			//make like all below not exist
			for (int i = currentLine; i < lines.size(); i++){
				if (i + 1 < lines.size()){
					int offset = lines.get(i).length() - lines.get(i + 1).length();
					print(lines.get(i + 1).toString());
					if (offset > 0){
						terminal.clearforward(offset);
					}			
					println();
					print(continuationPrompt);
				} else {
					terminal.clearforward(lines.get(i).length());
					terminal.back(lines.get(i).length());
				}
			}
			terminal.backspace(continuationPrompt.length());
			terminal.setPositionRelative(lines.get(currentLine - 1).length() + continuationPrompt.length(), currentLine - lines.size());
			print(lines.get(currentLine).toString());
			terminal.back(lines.get(currentLine).length());				
			currentPosition = lines.get(currentLine - 1).length();
			lines.get(currentLine - 1).append(lines.remove(currentLine));
			currentLine--;
		} else {
			StringBuilder line = lines.get(currentLine);
			// Within a line: the character before the cursor is removed, the tail is reprinted,
			// the freed cell is cleared, and the cursor goes back over the tail plus that one
			// cell.
			line.deleteCharAt(currentPosition - 1);
			currentPosition--;
			terminal.backspace();
			print(line.substring(currentPosition));
			terminal.clearforward();
			terminal.back(line.length() - currentPosition + 1);
		}
		positionChanged(true);
	}
	
	@Override
	public void ctrlbackspace() {
		if (currentPosition == 0)
			return;
		StringBuilder line = lines.get(currentLine);
		boolean isSpace = line.charAt(currentPosition - 1) == ' ';
		while (currentPosition > 1){
			backspace("");
			if (currentPosition == 0 
					|| (isSpace && line.charAt(currentPosition - 1) != ' ')
					|| (!isSpace && line.charAt(currentPosition - 1) == ' '))
			 break;
		}
		positionChanged(true);		
	}
	
	@Override
	public void back(String prompt, String continuationPrompt) {
		if (currentPosition == 0) {
			if (currentLine == 0)
				return;
			if (redrawUp(prompt, continuationPrompt)){
				terminal.setPositionRelative(getCurrentPositionCoord(prompt).x - prompt.length(), 0);
				currentPosition = getCurrentPositionCoord(prompt).x - prompt.length();
				return;
			}
			currentLine--;
			currentPosition = lines.get(currentLine).length();
			terminal.setPositionRelative(getCurrentPositionCoord(prompt).x - prompt.length(), -1);
		} else {			
			currentPosition--;
			terminal.back();
		}
		positionChanged(true);
	}
	
	@Override
	public void ctrlback(String prompt, String continuationPrompt) {
		if (currentPosition == 0)
			return;
		StringBuilder line = lines.get(currentLine);
		boolean isSpace = line.charAt(currentPosition - 1) == ' ';
		while (currentPosition > 0){
			back(prompt, continuationPrompt);
			if (currentPosition == 0 
					|| (isSpace && line.charAt(currentPosition - 1) != ' ')
					|| (!isSpace && line.charAt(currentPosition - 1) == ' '))
			 break;
		}
		positionChanged(true);		
	}

	@Override
	public void forward(String prompt, String continuationPrompt) {
		StringBuilder line = lines.get(currentLine);
		if (currentPosition == line.length()){
			if (currentLine == lines.size() - 1)
				return;
			if (redrawDown(prompt, continuationPrompt)){
				terminal.setPositionRelative(prompt.length() - getCurrentPositionCoord(prompt).x, 0);
				currentPosition = 0;
				return;
			}
			currentLine++;
			terminal.setPositionRelative(prompt.length() - getCurrentPositionCoord(prompt).x, 1);			
			currentPosition = 0;
		} else {
			print(line.charAt(currentPosition));
			currentPosition++;
		}
		positionChanged(true);
	}
	
	@Override
	public void ctrlforward(String prompt, String continuationPrompt) {
		StringBuilder line = lines.get(currentLine);
		if (currentPosition == line.length())
			return;
		boolean isSpace = line.charAt(currentPosition) == ' ';
		while (currentPosition < line.length()){
			forward(prompt, continuationPrompt);
			if (currentPosition == line.length() 
					|| (isSpace && line.charAt(currentPosition) != ' ')
					|| (!isSpace && line.charAt(currentPosition) == ' '))
				break;
		}
		positionChanged(true);		
	}
	
	@Override
	public void ctrlhome() {
		if (currentPosition > 0){
			terminal.back(currentPosition);
			currentPosition = 0;
			positionChanged(true);
		}
	}

	@Override
	public void ctrlend() {
		if (currentPosition < lines.get(currentLine).length()){
			// The terminal receives the text being passed over along with the count.
			terminal.forward(lines.get(currentLine).length() - currentPosition,
					lines.get(currentLine).substring(currentPosition));
			currentPosition = lines.get(currentLine).length();
			positionChanged(true);
		}
	}

	@Override
	public void altup(String prompt, String continuationPrompt) {
		Coord coord = getCurrentPositionCoord(prompt);
		if (currentLine == 0 && coord.y == 0)
			return;
		if (redrawUp(prompt, continuationPrompt))
			return;
		int dx = 0;
		if (coord.y == 0){
			currentLine--;
			String line = lines.get(currentLine).toString();
			if (line.length() < currentPosition) {
				dx = line.length() - currentPosition;
				currentPosition = line.length();
			} else 
				if (isMultiline(prompt, line)){
					Coord lineCoord = getPositionCoord(prompt, lines.get(currentLine));
					if (lineCoord.x <= currentPosition + prompt.length()) {						
						dx = lineCoord.x - (currentPosition + prompt.length());
						currentPosition = line.length();
					} else {
						currentPosition = line.length() - (lineCoord.x - (currentPosition + prompt.length()));
					}
				}
		} else {
			// On the second row with the cursor at or left of the prompt width, the row above
			// starts with the prompt, so the cursor goes to column 0 and dx moves it right past
			// the prompt.
			if (coord.x <= prompt.length() && (coord.y <= 1)){
				currentPosition = 0;
				dx = prompt.length() - coord.x;
			} else 
				currentPosition -= terminal.getWidth();
		}				
		terminal.setPositionRelative(dx, -1);
		positionChanged(true);
	}

	@Override
	public void altdown(String prompt, String continuationPrompt) {
		int dx = 0;
		Coord coord = getCurrentPositionCoord(prompt);
		if (currentLine == lines.size() - 1 && coord.y == coord.linescount - 1)
			return;
		if (redrawDown(prompt, continuationPrompt))
			return;
		if (coord.y == coord.linescount - 1){
			currentLine++;
			//start from delta.
			if (coord.x <= prompt.length()){
				currentPosition = 0;
				dx = prompt.length() - coord.x;
			} else if (coord.x - prompt.length() > lines.get(currentLine).length()){
				currentPosition = lines.get(currentLine).length();
				dx = lines.get(currentLine).length() - (coord.x - prompt.length());
			}
		} else {
			// Within a wrapped line, one row down is one width further. Column 10 at width 80
			// becomes 90, then is clamped to the line length, with dx moving the screen cursor
			// left by the same amount.
			currentPosition += terminal.getWidth();
			if (currentPosition > lines.get(currentLine).length()) {
				dx = lines.get(currentLine).length() - currentPosition;
				currentPosition = lines.get(currentLine).length();	
			}
		}
		terminal.setPositionRelative(dx, 1);
		positionChanged(true);
	}

	@Override
	public void del() {
		StringBuilder line = lines.get(currentLine);
		if (currentPosition == line.length() 
				|| (line.length() == 0))
			return;
		line.deleteCharAt(currentPosition);
		print(line.substring(currentPosition));
		terminal.clearforward();
		terminal.back(line.length() - currentPosition + 1);
		positionChanged(true);
	}

	/**
	 * Screen position of a cursor: x is the column on its terminal row counting the prompt, y is
	 * the row within the wrapped line, and linescount is how many rows the whole line takes.
	 */
	static class Coord {
		int x;
		int y;
		int linescount;
		
		Coord(int x, int y, int linescount){
			this.x = x;
			this.y = y;
			this.linescount = linescount;
		}		
	}

	private boolean isMultiline(String prompt, String line){
		return prompt.length() + line.length() > terminal.getWidth();  
	}
	
	private Coord getCurrentPositionCoord(String prompt){
		return getPositionCoord(prompt, lines.get(currentLine), currentPosition);
	}

	private Coord getPositionCoord(String prompt, StringBuilder line){
		return getPositionCoord(prompt, line, line.length());
	}
	
	
	/**
	 * Width 80, prompt 2: column 100 gives y 1 and x 22, and a 100-character line gives linescount
	 * 2. A line that exactly fills the row (78 characters) also gives linescount 2, since the
	 * cursor after it sits on the next row.
	 */
	private Coord getPositionCoord(String prompt, StringBuilder line, int positionInLine){
		// position is position on line where we find char.
		int width = terminal.getWidth();
		int y = (prompt.length() + positionInLine) / width;
		int x = prompt.length() + positionInLine - (width * y);
		int linescount = (prompt.length() + line.length()) / width + 1;
		return new Coord(x, y, linescount);
	}
	
	/**
	 * Counts the rows left in the current line below the cursor plus all rows of the following
	 * lines, to tell whether they still fit on the screen.
	 */
	private int getLinesBelowCurrent(String prompt){
		// in case we want to redraw, we need to know how many lines we have below
		Coord coord = getCurrentPositionCoord(prompt);
		int linesBelow = coord.linescount - coord.y - 1;
		for (int i = currentLine + 1; i < lines.size(); i++){
			linesBelow += getPositionCoord(prompt, lines.get(i)).linescount;
		}
		return linesBelow;
	}

	/**
	 * Counts the rows above the cursor within its line plus all rows of the preceding lines.
	 */
	private int getLinesUpperCurrent(String prompt){
		// in case we want to redraw, we need to know how many lines we have above
		Coord coord = getCurrentPositionCoord(prompt);
		int linesUpper = coord.y;
		for (int i = currentLine - 1; i >= 0;  i--){
			linesUpper += getPositionCoord(prompt, lines.get(i)).linescount;
		}
		return linesUpper;
	}

	private int getLinesCount(String prompt, StringBuilder line){
		return getPositionCoord(prompt, line, line.length()).linescount;
	}

	/**
	 * When the rows below plus the cursor row reach the terminal height, moving up would scroll
	 * off-screen. The screen is cleared and repainted starting at the previous line, and true
	 * tells the caller that the line change is done.
	 */
	private boolean redrawUp(String prompt, String continuationPrompt){
		int linesBelow = getLinesBelowCurrent(prompt);
		if (linesBelow + 1 >= terminal.getHeight()){
			currentLine--;
			terminal.clear();
			display(prompt, continuationPrompt, currentLine, 0, true);
			positionChanged(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Repaints so the lines up to the new current line fill the screen from the bottom; true tells
	 * the caller the line change is done.
	 */
	private boolean redrawDown(String prompt, String continuationPrompt){
		int linesUpper = getLinesUpperCurrent(prompt);
		if (linesUpper + 1 >= terminal.getHeight()){
			currentLine++;
			terminal.clear();		
			display(prompt, continuationPrompt, 
					currentLine - terminal.getHeight() + 1, 0, false);
			positionChanged(true);
			return true;
		}		
		return false;
	}

	@Override
	public void display(String prompt, String continuationPrompt) {
		int dx = 0;
		int dy = 0;
		for (int i = 0; i < lines.size(); i++){
			if ( i == 0) {
				print(prompt);
			} else  {
				println();
				print(continuationPrompt);	
			}
			print(lines.get(i).toString());			
		}
		if (lines.size() > 0){
			dx = currentPosition - lines.get(lines.size() - 1).length();
			dy = currentLine - lines.size() + 1;
			terminal.setPositionRelative(dx, dy);
		}												
	}

	/**
	 * Prints from fromLine until the printed rows reach the terminal height. fromLine gets no
	 * leading newline because the screen was just cleared.
	 */
	private void display(String prompt, String continuationPrompt, int fromLine, int fromPosition, boolean positionAtBegining){
		int linesCount = 0;
		int i = 0;
		for (i = fromLine; i < lines.size(); i++){
			if ( i == 0) {
				print(prompt);
			} else if (i == fromLine) {
				print(continuationPrompt);				
			} else {
				println();
				print(continuationPrompt);				
			}
			linesCount += getLinesCount(prompt, lines.get(i));
			print(lines.get(i).toString());
			if (linesCount >= terminal.getHeight()) break;
		}				
		if (positionAtBegining){
			if (currentPosition > lines.get(fromLine).length()) {
				currentPosition = lines.get(fromLine).length();
			}
			// i is the index where printing stopped, or lines.size() if every line fit, hence the
			// clamp to the last line.
			int dx = currentPosition - lines.get(i < lines.size() ? i : lines.size() - 1).length();
			int dy = -linesCount;
			terminal.setPositionRelative(dx, dy);
		} else {
			int lastLength = lines.get(i < lines.size() ? i : lines.size() - 1).length();
			if (currentPosition > lastLength) {
				currentPosition = lastLength;
			}
			terminal.setPositionRelative(currentPosition - lastLength, 0);
		}
	}

	@Override
	public boolean isPositionChanged() {
		if (lines.size() != 0 
				&& !(lines.size() == 1 && lines.get(0).length() == 0))
			return positionChanged;
		return false;
	}

	@Override
	public String toOneLineString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.size(); i++){			
			builder.append( lines.get(i).toString()).append(" ");
		}
		if (builder.length() > 0) builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	@Override
	public String toStringWithoutDelimiter(String delimiter) {
		StringBuilder builder = new StringBuilder();
		toString(builder);
		int delimiterIndex = builder.lastIndexOf(delimiter);
		if (delimiterIndex != -1){
			if (builder.substring(delimiterIndex).trim().equals(delimiter))
				builder.setLength(delimiterIndex);
		}
		if (builder.length() > 0 
				&& builder.lastIndexOf("\n") == builder.length() - 1){		
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}

	@Override
	public String toStringWithDelimiter() {
		return toString(new StringBuilder()).toString();
	}

	/**
	 * Appends the lines joined by "\n" into the given builder and drops the last character, which
	 * is the newline after the final line.
	 */
	public StringBuilder toString(StringBuilder builder){
		for (int i = 0; i < lines.size(); i++){			
			builder.append( lines.get(i).toString()).append("\n");
		}
		if (builder.length() > 0) builder.setLength(builder.length() - 1);
		return builder;
	}
	
	@Override
	public String toString() {
		return toString(new StringBuilder()).toString();
	}
	
	protected void print(char c){
		terminal.getPrintStream().print(c);
	}
	
	protected void print(String s){
		terminal.getPrintStream().print(s);
	}

	protected void println(){
		terminal.getPrintStream().println();
	}

	@Override
	public String getToCurrentPosition() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i <currentLine; i++){
			if (i > 0){
				if (builder.length() > 0
						&& builder.charAt( builder.length() - 1 ) != '\n')
					builder.append('\n');
			}
			builder.append( lines.get(i).toString() );
		}
		if (builder.length() > 0) {
			// Separates the earlier lines from the prefix of the current line; skipped when
			// nothing was collected.
			builder.append("\n");			
		}
		if (currentPosition == 0)
			return builder.toString();
		builder.append( lines.get(currentLine).substring(0, currentPosition) );
		return builder.toString();
	}	
}
