/*
 * Reads fixed-length records from a version-3 DAT file, with all numbers in little-endian order.
 * The constructor opens the file and parses the header, which holds the record count, header
 * length, record length and one descriptor per column. From these it works out each column's byte
 * offset inside a record. Random access then goes through loadRecord, which caches one raw record
 * in m_bufRecord. isDeleted and getValue decode columns from that shared buffer, and both are
 * synchronized because they share the cached record.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.UnsynchedByteArrayInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class SimpleDATReader
	implements com.zalberio.dp.dat.DATReader
{

	public SimpleDATReader(String fileName, ColumnInfo columnInfos[], String charset)
		throws IOException, DATException
	{
		m_recordCur = -1;
		m_name = fileName;
		m_columnInfos = columnInfos;
		m_Encoding = charset; 
		m_file = new RandomAccessFile(m_name, "r");
		boolean headerRead = false;
		// If readHeader throws, the file is closed here and the exception still reaches the
		// caller, so a failed constructor leaves no open handle.
		try
		{
			readHeader();
			headerRead = true;
		}
		finally
		{
			if(!headerRead)
				dispose();
		}
	}

	public void dispose()
	{
		if(m_file != null)
		{
			try
			{
				m_file.close();
			}
			catch(IOException ioexception) { }
			// Clearing the handle lets dispose run more than once, for example once explicitly and
			// again from finalize, without closing twice.
			m_file = null;
		}
	}

	protected void finalize()
		throws Throwable
	{
		dispose();
		super.finalize();
	}

	protected void readHeader()
		throws IOException, DATException
	{
		byte header[] = new byte[32];
		m_file.read(header);
		LittleEndianDataInputStream headerStream = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(header));
		int version = headerStream.readUnsignedByte();
		if(version != 3)
			throw new DATException("Unsupported version!");
		// The first 12 of the 32 fixed bytes are used: a version byte, 3 skipped bytes, a 4-byte
		// record count, and 2-byte header and record lengths.
		headerStream.skipBytes(3);
		m_nRecords = headerStream.readInt();
		m_cbHeader = headerStream.readShort();
		m_cbRecord = headerStream.readShort();
		if(m_cbHeader < 33 || m_cbRecord < 1)
			throw new DATException("Malformed DAT header");
		m_bufRecord = new byte[m_cbRecord];
		m_streamRecord = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(m_bufRecord));
		header = new byte[m_cbHeader - 32];
		m_file.read(header);
		headerStream = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(header));
		// one 32 byte descriptor per column, followed by a terminator byte
		int columnCount = (m_cbHeader - 33) / 32;
		m_columnOffsets = new int[columnCount];

		int prevSize = -1; 
		if(m_columnInfos == null)
		{
			m_columnInfos = new ColumnInfo[columnCount];
			prevSize = 0;

			byte nameBytes[] = new byte[11];
			// Each 32-byte descriptor holds 11 name bytes, a type byte, 4 skipped bytes, size and
			// decimals, then 14 skipped bytes. Offsets start at 1 because byte 0 of a record is
			// the deletion flag. Sizes 10 and 8 give offsets 1 and 11, and 11 + 8 = 19 must not
			// exceed the record length.
			for(int col = 0; col < columnCount; col++)
			{
				headerStream.read(nameBytes);
				String name = new String(nameBytes);
				name = name.trim();
				int type = headerStream.readByte();
				headerStream.skipBytes(4);
				int size = headerStream.readUnsignedByte();
				int decimals = headerStream.readUnsignedByte();
				if(col == 0)
					m_columnOffsets[0] = 1;
				else
					m_columnOffsets[col] = m_columnOffsets[col - 1] + prevSize;
				if(m_columnOffsets[col] + size > m_cbRecord)
					throw new DATException("Malformed DAT header");
				prevSize = size;
				headerStream.skipBytes(14);
				m_columnInfos[col] = new ColumnInfo(name, type, size, decimals,0);
			}

		} else
		{
			// Caller-supplied column infos replace the file's descriptors, but they must match
			// their count and fit the record. The descriptors are then skipped so that the
			// terminator check still lines up.
			if(columnCount != m_columnInfos.length)
				throw new DATException("Invalid ColumnInfos provided to DATReader!");
			prevSize = m_columnInfos[0].getSize();
			m_columnOffsets[0] = 1;
			for(int col = 1; col < columnCount; col++)
			{
				m_columnOffsets[col] = m_columnOffsets[col - 1] + prevSize;
				prevSize = m_columnInfos[col].getSize();
			}
			if(m_columnOffsets[columnCount - 1] + prevSize > m_cbRecord)
				throw new DATException("Malformed DAT header");

			headerStream.skipBytes(32 * columnCount);
		}
		int terminator = headerStream.readUnsignedByte();
		if(terminator != 13)
			throw new DATException("Malformed DAT header");
		else
			return;
	}

	public int getColumnInfoCount()
	{
		return m_columnInfos != null ? m_columnInfos.length : 0;
	}

	public ColumnInfo getColumnInfo(int index)
	{
		return m_columnInfos[index];
	}

	protected void loadRecord(int record)
		throws IOException
	{
		if(record != m_recordCur)
		{
			// Record numbers are 1-based. With a header of 97 bytes and records of 20 bytes,
			// record 3 starts at 97 + 2 * 20 = 137. Because m_recordCur starts at -1, the first
			// call always reads.
			int pos = m_cbHeader + (record - 1) * m_cbRecord;
			m_file.seek(pos);
			int read = m_file.read(m_bufRecord, 0, m_cbRecord);
			if(read == -1)
				throw new EOFException();
			m_recordCur = record;
		}
	}

	public int getRecordCount()
	{
		return m_nRecords;
	}

	public synchronized boolean isDeleted(int record)
		throws IOException
	{
		loadRecord(record);
		// A first byte of 42 marks the record as deleted.
		return m_bufRecord[0] == 42;
	}

	public synchronized Attribute getValue(int record, int column, Attribute attribute)
		throws IOException, DATException, Exception
	{
		if(isDeleted(record))
			throw new DATException("Deleted Record!");
		ColumnInfo columnInfo = m_columnInfos[column];
		int offset = m_columnOffsets[column];
		// This places the stream at the column start, so the binary reads below (short, int,
		// double) decode this column's bytes.
		m_streamRecord.reset();
		m_streamRecord.skipBytes(offset);
		if(attribute == null)
			attribute = new Attribute();
		
		int year; 
		int month;
		int day;
		switch(columnInfo.getType())
		{
		default:
			throw new DATException("Unsupported data type");

		case 67: // 'C'
		case 78: // 'N'
			String text;
			// When the charset is null or not supported, the bytes are decoded with the platform
			// default charset.
			if (m_Encoding == null)
				text = ltrim(new String(m_bufRecord, m_columnOffsets[column], columnInfo.getSize()));
			else 
				try{
					text = ltrim(new String(m_bufRecord, m_columnOffsets[column], columnInfo.getSize(), m_Encoding));
				}
				catch (UnsupportedEncodingException e ){
					text = ltrim(new String(m_bufRecord, m_columnOffsets[column], columnInfo.getSize()));
				}

			if(columnInfo.getType() == 67)
				attribute.set(text);
			else
				try
				{
					attribute.set(Double.valueOf(text).doubleValue());
				}
				catch(Exception exception)
				{
					// A numeric field that does not parse, including a blank one, yields 0.0
					// instead of an error.
					attribute.set(0.0D);
				}
			break;

		case 68: // 'D'
			// A 4-byte date is binary: a short year, then a month byte and a day byte. Any other
			// size is read as 8 digit characters in year, month, day order, and an all-blank field
			// counts as no date.
			if(columnInfo.getSize() == 4)
			{
				year = m_streamRecord.readShort();
				month = m_streamRecord.readByte();
				day = m_streamRecord.readByte();
			} else if(new String(m_bufRecord, offset, 8).trim().length() == 0)
			{
				year = 0;
				month = 0;
				day = 0;
			} else
			{
				year = Integer.parseInt(new String(m_bufRecord, offset, 4));
				month = Integer.parseInt(new String(m_bufRecord, offset + 4, 2));
				day = Integer.parseInt(new String(m_bufRecord, offset + 6, 2));
			}
			// A zero in any part gives a null date. Calendar months are 0-based, hence month - 1.
			if(year == 0 || month == 0 || day == 0)
			{
				attribute.set((Date) null);
			} else
			{
				Calendar calendar = Calendar.getInstance();
				// The time is set to 12:00:00.000 in the default time zone.
				calendar.set(year, month - 1, day, 12, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				attribute.set(calendar.getTime());
			}
			break;

		case 69: // 'E'
		case 71: // 'G'
			// These types leave the attribute untouched, so the caller gets back the passed or new
			// instance unchanged.
			break;

		case 70: // 'F'
			attribute.set(m_streamRecord.readDouble());
			break;

		case 73: // 'I'
			attribute.set(m_streamRecord.readInt());
			break;

		case 76: // 'L'
			int flag = m_bufRecord[offset];
			// True only for one of five specific byte values, and false for anything else.
			attribute.set(flag == 89 || flag == 121 || flag == 84 || flag == 116 || flag == 1);
			break;

		case 83: // 'S'
			attribute.set(m_streamRecord.readShort());
			break;
		}
		return attribute;
	}

	// removes trailing whitespace and control characters
	private static String ltrim(String source) {
        int count = source.length();
		int len = source.length();
		int st = 0;
		int off = 0;
		char[] val    = source.toCharArray();

		while ((st < len) && (val[off + len - 1] <= ' ')) {
			len--;
		}
		return  ((st > 0) || (len < count)) ? source.substring(st, len) : source;
	}

	protected String m_name;
	protected RandomAccessFile m_file;
	protected ColumnInfo m_columnInfos[];
	protected int m_columnOffsets[];
	protected int m_nRecords;
	protected int m_cbHeader;
	protected int m_cbRecord;
	protected byte m_bufRecord[];
	protected int m_recordCur;
	protected String m_Encoding;
	protected LittleEndianDataInputStream m_streamRecord;
}
