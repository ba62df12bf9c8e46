/*
 * Stores a workspace's map layers and their uploaded files in database tables, and inspects
 * uploaded CSV files to find the coordinate columns and decimal mark. Each database method opens
 * its own pooled connection and closes it, except deleteLayers, which runs on the caller's
 * connection so that saveLayers can delete and insert in one transaction. An uploaded file row
 * carries a user id while it is temporary: persistFiles clears it for files that layers reference,
 * deleteTemporaryFiles removes rows still holding it, and deleteUnreferencedFiles removes cleared
 * rows that no layer points to. Database errors are logged or printed rather than thrown, and the
 * methods returning a file id use -1 for failure.
 */
package com.obbelio.map.externaldata;

import au.com.bytecode.opencsv.CSVReader;

import com.obbelio.map.db.StatsDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalDataUtils {
	
	private static final Log log = LogFactory.getLog(ExternalDataUtils.class);

	// Each request's own, so that two files read at the same time keep their separators apart.
	private static final ThreadLocal<Boolean> isDecSepFound = ThreadLocal.withInitial(() -> false);
	/**
	 * Holds the decimal mark guessed so far. isDecSepFound turns true only once a cell with both a
	 * comma and a dot has settled the mark, after which ExternalDataCSVUtils stops overwriting it.
	 */
	private static final ThreadLocal<Character> decSep = ThreadLocal.withInitial(() -> '\0');
	
	public static char getDecSep() {
		return decSep.get();
	}

	public static void setDecSep(char decSep) {
		ExternalDataUtils.decSep.set(decSep);
	}

	public static boolean isIsDecSepFound() {
		return isDecSepFound.get();
	}

	public static void setIsDecSepFound(boolean isDecSepFound) {
		ExternalDataUtils.isDecSepFound.set(isDecSepFound);
	}

	/**
	 * Reads one workspace's layers in indexNo order. The (+) outer join keeps layers that have no
	 * file: for these, fileName is null and getInt turns the null fileId into 0, which matches how
	 * saveLayers writes 0 back as NULL. On an SQL error the rows read so far are returned.
	 */
	public static List<ExternalDataBean> getExternalDataLayers(String encodedWorkspaceKey) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		List<ExternalDataBean> layerList = new ArrayList<ExternalDataBean>();

		try {
			conn = StatsDataSource.getDataSource().getConnection();
			pstmt = conn.prepareStatement("select mwed.*, mwedf.fileName from mwexternaldata mwed, mwexternaldatafiles mwedf where mwed.fileId = mwedf.fileId (+) and mwed.workspaceKey = ? ORDER BY mwed.indexNo");
			pstmt.setString(1, encodedWorkspaceKey);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				ExternalDataBean bean = new ExternalDataBean();
				bean.setWorkspaceKey(encodedWorkspaceKey);
				bean.setTitle(rs.getString("title"));
				bean.setDataStyle(rs.getString("datastyle"));
				bean.setIndexNo(rs.getInt("indexno"));
				bean.setDataType(rs.getString("datatype"));
				bean.setDataValue(rs.getString("datavalue"));
				bean.setFileId(rs.getInt("fileId"));
				bean.setFileName(rs.getString("fileName"));
				bean.setVisible(rs.getBoolean("visible"));
				layerList.add(bean);
			}
		} catch (SQLException ex) {
			Logger.getLogger(ExternalDataUtils.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				// do nothing
			}
			// Always hand back what was read, even if an unexpected error occurred.
			return layerList;
		}

	}

	/**
	 * Removes every layer of the workspace on the caller's connection and leaves that connection
	 * open, so the delete joins the caller's transaction; an SQL error here is only logged.
	 */
	public static void deleteLayers(String workspaceKey, Connection conn) {

		PreparedStatement pstmt = null;
		
		try {
			pstmt = conn.prepareStatement("delete from MWEXTERNALDATA where workspaceKey = ?");
			pstmt.setString(1, workspaceKey);
			pstmt.executeQuery();

		} catch (SQLException ex) {
			Logger.getLogger(ExternalDataUtils.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException ex) {
				// do nothing
			}
		}
	}
	
	/**
	 * Removes the workspace's layers with this indexNo, on a connection of its own.
	 */
	public static void deleteLayerNumber(String workspaceKey, int indexNo) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = StatsDataSource.getDataSource().getConnection();
			pstmt = conn.prepareStatement("delete from MWEXTERNALDATA where workspaceKey = ? and indexNo = ?");
			pstmt.setString(1, workspaceKey);
			pstmt.setInt(2, indexNo);
			pstmt.executeQuery();
			
		} catch (SQLException ex) {
			Logger.getLogger(ExternalDataUtils.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				// do nothing
			}
		}
	}

	/**
	 * Replaces the workspace's whole layer list. With auto-commit off, the old rows are deleted
	 * and the new ones batch-inserted, then both are committed together, so an SQL error during
	 * the inserts or the commit rolls back and leaves the old list in place. An empty list leaves
	 * the workspace with no layers.
	 */
	public static void saveLayers(String workspaceKey, List<ExternalDataBean> list) {

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			String sqlInsert = "insert into MWEXTERNALDATA (workspaceKey, title, dataStyle, indexNo, dataType, dataValue, fileId, visible) values (?,?,?,?,?,?,?,?)";

			conn = StatsDataSource.getDataSource().getConnection();
            conn.setAutoCommit(false);
			
			// Delete existing layers for the workspace key.
			ExternalDataUtils.deleteLayers(workspaceKey, conn);

			ps = conn.prepareStatement(sqlInsert);

			for (ExternalDataBean bean : list) {

				ps.setString(1, workspaceKey);
				ps.setString(2, bean.getTitle());
				ps.setString(3, bean.getDataStyle());
				ps.setInt(4, bean.getIndexNo());
				ps.setString(5, bean.getDataType());
				ps.setString(6, bean.getDataValue());
				// A fileId of 0 means the layer has no file and is stored as NULL.
				if (bean.getFileId() != 0) {
				    ps.setInt(7, bean.getFileId());
				} else {
				    ps.setNull(7, java.sql.Types.NUMERIC);
				}
				ps.setBoolean(8, bean.isVisible());
				ps.addBatch();
			}
			ps.executeBatch();
			
			conn.commit();
			
		} catch (SQLException ex) {
			
		    try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException ex1) {
                // do nothing
            }
		    Logger.getLogger(ExternalDataUtils.class.getName()).log(Level.SEVERE, null, ex);

		} finally {
			try {
				if (ps != null) {
					ps.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				// do nothing
			}
		}
	}
	
	// Save the file in the database.
	public static int saveFile(int userId, String workspaceKey, InputStream stream, String fileName, long fileLength) {
	    // Stays -1 if the insert fails or the driver returns no generated key.
	    int fileId = -1;
	    // The sequence supplies the new id, and the user id marks the row as temporary until
	    // persistFiles clears it.
	    String sqlInsert = "insert into MWExternalDataFiles (fileId, userId, workspaceKey, dataFile, fileName, uploadDate) values (MWExternalDataFilesSequence.nextval, ?, ?, ?, ?, current_timestamp)";

	    try {
	        Connection conn = StatsDataSource.getDataSource().getConnection();
	        try {
	            // Ask for the generated fileId column.
	            PreparedStatement ps = conn.prepareStatement(sqlInsert, new String[]{"fileId"});
	            try {
	            ps.setInt(1, userId);
	            ps.setString(2, workspaceKey);
	            ps.setBinaryStream(3, stream, (int)fileLength);
	            ps.setString(4, fileName);
	            ps.executeUpdate();
	            ResultSet rs = ps.getGeneratedKeys();
	            if (rs != null) {
	                if (rs.next()) {
	                    // Get the id of the inserted value. 
	                    fileId = rs.getInt(1);
	                }
	                rs.close();
	            }
	            } finally {
	                ps.close();
	            }
	        } finally {
	            conn.close();
	        }
	    } catch (SQLException ex) {
	        ex.printStackTrace();
	    }
	    return fileId;
	}
	
	// Keep the user's files that are referenced by the workspace's layers by clearing their user id.
	public static void persistFiles(int userId, String workspaceKey) {
	    // Clears the user id only on this user's rows in this workspace that some layer of the
	    // same workspace references. Files no layer uses keep the user id and remain for
	    // deleteTemporaryFiles to remove.
	    String sqlUpdate = "update mwexternaldatafiles f set f.userId = null where f.workspacekey = ? and f.userId = ? and f.fileId in (select d.fileId from mwexternaldata d where d.workspaceKey = f.workspaceKey)";
	    
	    try {
            Connection conn = StatsDataSource.getDataSource().getConnection();
            try {
                PreparedStatement ps = conn.prepareStatement(sqlUpdate);
                try {
                ps.setString(1, workspaceKey);
                ps.setInt(2, userId);
                int result = ps.executeUpdate();
                
                log.debug("Files have been persisted: " + result);
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
	}
	
	// Delete unreferenced files from the database.
	public static void deleteUnreferencedFiles(String workspaceKey) {
	    // The statement takes no parameter: it looks at every row with a null user id and checks
	    // each against the layers of that row's own workspace. The subquery drops null fileIds
	    // because NOT IN against a list holding a NULL matches no row, which would delete nothing.
	    String sqlDelete = "delete from mwexternaldatafiles f where f.userId is null and f.fileId not in (select d.fileId from mwexternaldata d where d.workspaceKey = f.workspaceKey and d.fileId is not null)";
	    
	    try {
	        Connection conn = StatsDataSource.getDataSource().getConnection();
	        try {
	            PreparedStatement ps = conn.prepareStatement(sqlDelete);
	            try {
	            int result = ps.executeUpdate();
	            
	            log.debug("Files have been deleted (unused): " + result);
	            } finally {
	                ps.close();
	            }
	        } finally {
	            conn.close();
	        }
	    } catch (SQLException ex) {
	        ex.printStackTrace();
	    }
	}
	
	// Delete the user's temporary files of the workspace from the database.
    public static void deleteTemporaryFiles(int userId, String workspaceKey) {
        // Removes every file this user uploaded to the workspace that still carries the user id,
        // whether a layer references it or not, so persistFiles has to run first for files a saved
        // layer uses to survive.
        String sqlDelete = "delete from mwexternaldatafiles f where f.userId = ? and f.workspaceKey = ?";
        
        try {
            Connection conn = StatsDataSource.getDataSource().getConnection();
            try {
                PreparedStatement ps = conn.prepareStatement(sqlDelete);
                try {
                ps.setInt(1, userId);
                ps.setString(2, workspaceKey);
                int result = ps.executeUpdate();
                
                log.debug("Temporary files have been deleted (unused): " + result);
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
	
    // Replace an existing file in the database.
    public static int updateFile(int fileId, int userId, String workspaceKey, InputStream stream, String fileName, long fileLength) {
        // Overwrites the content, name, owner and upload time of an existing row. Because it sets
        // the user id again, the row counts as temporary until persistFiles clears it.
        String sqlUpdate = "update MWExternalDataFiles set userId=?, workspaceKey=?, dataFile=?, fileName=?, uploadDate=current_timestamp where fileId=?";
        
        try {
            Connection conn = StatsDataSource.getDataSource().getConnection();
            try {
                PreparedStatement ps = conn.prepareStatement(sqlUpdate);
                try {
                ps.setInt(1, userId);
                ps.setString(2, workspaceKey);
                ps.setBinaryStream(3, stream, (int)fileLength);
                ps.setString(4, fileName);
                ps.setInt(5, fileId);
                int result = ps.executeUpdate();
    
                // Exactly one updated row means the fileId existed. Returning from here still runs
                // the finally blocks that close the statement and the connection, and zero rows,
                // meaning an unknown fileId, fall through to -1.
                if (result == 1) {
                    // Return the fileId;
                    return fileId;
                }
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return -1;
    }
	
	// Get the file from the database.
	public static void readFile(int fileId, String workspaceKey, ServletOutputStream outputStream) {
	       
        try {
            Connection conn = StatsDataSource.getDataSource().getConnection();
            try {
                PreparedStatement pstmt = conn.prepareStatement("Select dataFile from MWEXTERNALDATAFILES where FILEID = ? and workspaceKey = ?");
                try {
                pstmt.setInt(1, fileId);
                pstmt.setString(2, workspaceKey);
                
                ResultSet rs = pstmt.executeQuery();
                try {
                if (rs.next()) {
                    // Read the data.
                    InputStream stream = rs.getBlob(1).getBinaryStream();
                    try {
                    int cnt = -1;
                    byte[] bytes = new byte[4000];
                            
                    while ((cnt = stream.read(bytes )) > 0) {
                        outputStream.write(bytes, 0, cnt);
                    }
                    } finally {
                        stream.close();
                    }
                }
                } finally {
                    rs.close();
                }
                } finally {
                    pstmt.close();
                }
            } finally {
                conn.close();
            }
        } catch (Exception ex) {
            // Catch Exception.
            log.error("Exception while reading a file from the database", ex);
        }
	}
	
	/**
     * Read CSV file and look for latitude and longitude index.
     * @param request The request holding the optional column and decimal separators.
     * @param file The file that we read in the data.
     * @return A map with the longitude index, the latitude index and the decimal separator.
     * @throws IOException 
     */
	public static Map<String, Object> getCsvData(HttpServletRequest request, FileItem file) throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();
        List<String[]> lines = new ArrayList<String[]>();
        
        // Set the column separator.
        char colSep = ';';
        String s = request.getParameter("colSep");
        if (s != null && !s.trim().isEmpty()) {
            // Only the first character of colSep is used; a blank or missing value keeps ';'.
            colSep = s.charAt(0);
        }
        
        // Set the decimal separator.
        ExternalDataUtils.setIsDecSepFound(false);
        // The flag is cleared first because the state belongs to the thread, and a value left from
        // an earlier file would block any new guess. The request's decSep is only a starting
        // value: findNumericCol overwrites it from each numeric cell until a cell holding both
        // marks settles it.
        setDecSep('.');
        s = request.getParameter("decSep");
        if (s != null && !s.trim().isEmpty()) {
            setDecSep(s.charAt(0));
        }
        
        // Read each line of the file with column separator.
        CSVReader reader = new CSVReader(new InputStreamReader(file.getInputStream()), colSep);
        try {
        String[] line;
        while ((line = reader.readNext()) != null) {
            lines.add(line);
        }
        } finally {
            reader.close();
        }
        
        // Look for latitude and longitude index in file.
        int start = 0;
        // The header check needs at least one row, and start skips row 0 when that row has fewer
        // than two numeric cells.
        if (!lines.isEmpty() && ExternalDataCSVUtils.hasHeader(lines.get(0))) {
            start = 1;
        }
        // Latitude is the first column with an in-range value on every data row, and longitude the
        // first other such column. For rows "10,5;45,2" and "11;46" after a header, lineCount is
        // 2. Column 0 (10.5 and 11) already fits -90 to 90, so yIndex is 0 and xIndex becomes 1.
        int yIndex = ExternalDataCSVUtils.findLatitude(ExternalDataCSVUtils.findNumericCol(lines, start, -90, 90), lines.size() - start);
        int xIndex = ExternalDataCSVUtils.findLongitude(ExternalDataCSVUtils.findNumericCol(lines, start, -180, 180), lines.size() - start, yIndex);
        // If either column is missing, as in an empty file where every count array is empty, x
        // falls back to column 0 and y to column 1. The decimal mark is then guessed again from
        // all rows, header included, unless it is already settled.
        if (xIndex == -1 || yIndex == -1) {
            if (!ExternalDataUtils.isIsDecSepFound()) {
                setDecSep(ExternalDataCSVUtils.verifyDecimalSeparator(lines));
            }
            xIndex = 0;
            yIndex = 1;
        }
        
        // Add values to a map object to return it.
        map.put("xIndex", xIndex);
        map.put("yIndex", yIndex);
        map.put("decSep", getDecSep());
        
        return map;
    }
	
}
