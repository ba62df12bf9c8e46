/*
 * Parses a pie chart theme declaration from a character stream into a PieChartTheme. parse first
 * confirms the word "pie" on the current line, then expects "Shade". It then runs the inherited
 * section parsers in a fixed order, with parseType among them. The reader must support mark and
 * reset, because both lookup and parseType rewind to the latest mark.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.ThemeLayer;

import java.io.IOException;
import java.io.Reader;

public class PieChartThemeStatement extends ShadeStatement {

	@java.lang.Override
	public ThemeLayer parse(Reader reader) throws Exception {
		PieChartTheme result = null;

		// lookup ends with reset, so reading resumes from the mark set before parse was called.
		if(lookup(reader)) {
			result = new PieChartTheme();
			assertTrue("Shade".equalsIgnoreCase(nextToken(reader)));
			
			reader.mark(256);
			
			parseWindowID(reader,result);
			parseLayer(reader,result);
			parseWith(reader,result);
			parseType(reader,result);
			parseSize(reader,result);
			parseBorder(reader,result);
			parsePosition(reader, result);
			parseStyle(reader,result);
		}else {
			throw new Exception("not a pie chart theme declaration");
		}
		return result;
	}
	
	/**
	 * Accepts an optional "half", a required "pie", then optional "angle N", "counter" and "fixed"
	 * in that order. "Half Pie Angle 90 Fixed" sets half, angle 90 and fixed size. A mark follows
	 * each accepted word, so an unmatched token is pushed back by reset.
	 */
	public void parseType(Reader reader,PieChartTheme theme) throws Exception {
		String token = nextToken(reader);
		if("half".equalsIgnoreCase(token)) {
			reader.mark(256);
			theme.setHalf(true);
			token = nextToken(reader);
		}
		if(!"pie".equalsIgnoreCase((token))) {
			throw new Exception("Expected 'pie' word while parsing.");
		}
		reader.mark(256);
		token = nextToken(reader);
		if("angle".equalsIgnoreCase(token)) {
			token = nextToken(reader);
			int angle = Integer.parseInt(token);
			theme.setAngle(angle);
			reader.mark(256);
			token = nextToken(reader);
		}
		if("counter".equalsIgnoreCase(token)) {
			theme.setCounter(true);
			reader.mark(256);
			token = nextToken(reader);
		}
		if("fixed".equalsIgnoreCase(token)) {
			theme.setFixedSize(true);
			reader.mark(256);
		}else {
			reader.reset();
		}
	}
	
	/**
	 * Slides a five-character window along the current line and succeeds when "pie", in any case,
	 * sits between two ignorable characters. End of stream counts as a newline, and the search
	 * stops there.
	 */
	public boolean lookup(Reader reader) throws IOException {
		char c0 = '\0',c1='\0',c2='\0',c3='\0',c4='\0';
		// raw value of the last read, kept as int so end of stream can be detected
		int read = 0;
		
		while(true) {
			if( ignoreChar(c4)&&
				(Character.toLowerCase(c3)=='p') &&  
				(Character.toLowerCase(c2)=='i') &&
				(Character.toLowerCase(c1)=='e') &&
				ignoreChar(c0))  {
					reader.reset();
					return true;
			}
			if((read==-1)||(c0=='\n')) {
				break;
			}
			
			c4=c3;
			c3=c2;
			c2=c1;
			c1=c0;
			read = reader.read();
			c0 = (read==-1) ? '\n' : (char)read;
		}
		
		reader.reset();
		return false;
	}

}
