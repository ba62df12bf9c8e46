package com.obbelio.net;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LineReader extends FilterReader {
	/**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(LineReader.class);


	public LineReader(Reader in) {
		super(in);
	}

	public String readLine() throws IOException {
		StringBuffer sb=new StringBuffer();
		
		int b;
		
		while ((b=this.read())!=-1) {
			// char CR
			if (b==13) {
				b=this.read();
				
				// char LF, or the end of the stream
				if (b==10 || b==-1) {
					break;
				}
			} else if (b==10) {
				// a single LF ends the line; a CR after it is skipped at the start of the next one
				break;
			}
			sb.append((char)b);
		}
		
		return sb.toString();
	}
	
	public static void main(String args[]) {
		int i=0x61;
		log.debug((char)i+"");
		System.exit(0);
	}
}
