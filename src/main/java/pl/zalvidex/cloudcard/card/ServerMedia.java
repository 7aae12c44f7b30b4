/*
 * Downloads the images for every row still waiting to be uploaded from one table and saves them
 * under the app's file root. doInBackground runs process on a worker thread. For design rows,
 * process fetches the preface, background, avatar and logo with downloadDesignBitmap and writes
 * them with createDesignFile. For card rows it fetches the background, logo and avatar with
 * downloadBitmap and writes them with createFile. A four-bit BitSet and a failure counter, shared
 * across passes over the same cursor row, decide whether the row is retried, marked uploaded or
 * skipped. Progress and completion go back to the hosting activity, which must implement ICard.
 */
package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;

import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.filemanager.FileManager;

/**
 * Pobieranie plikow graficznych
 */
public class ServerMedia extends AsyncTask<String, Integer, Boolean> {

	private Activity context;
	private String iduser;
	private Db dbModel;
	/**
	 * Storage root from FileManager; every directory and image path built below starts from it.
	 */
	private File file;

	public ServerMedia(String iduser, Activity context) {
		this.iduser = iduser;
		this.context = context;
		this.dbModel = new Db(iduser, this.context);
		
		FileManager fileManager = new FileManager();
        this.file = fileManager.getFileRoot(this.context);
	}

	@Override
	protected Boolean doInBackground(String... tables) {
		// Only the first argument is read; it names the table, and Db.T_DESIGN switches process to
		// the design branch.
		String table = tables[0];
		process(iduser, table);

		// Returns true even when rows were skipped after failed downloads, so the result carries
		// no error information.
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... rowId) {
		// Runs on the UI thread with the row id passed to publishProgress; the cast fails with
		// ClassCastException if the activity does not implement ICard.
		ICard activity = (ICard) context;
		activity.serverMediaProgress(rowId[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		ICard activity = (ICard) context;
		activity.serverMediaFinish();
	}

	/**
	 * Pobranie plikow graficznych
	 * 
	 * Probuj pobrac pliki graficzne maksymalnie z czterech adresow. Szesc
	 * nieudanych prob, nastepnie przejdz do kolejnej pozycji
	 * 
	 * @param iduser
	 * @param table
	 */
	private void process(String iduser, String table) {
		dbModel.openConnection();
		
		Cursor rowset;

		// Design rows need only the id, while card rows also need the code column, which becomes
		// part of the download URL.
		if (table.equals(Db.T_DESIGN)) {
            rowset = dbModel.getRowsetDesignToUpload(table, new String[] { "id" });
        } else {
            rowset = dbModel.getRowsetToUpload(table, new String[] { "id", "code"});
        }


		if (rowset != null)
			rowset.moveToFirst();
		
		/**
		 * Elementy zbioru bitow (projekty):
		 * 
		 * index 0 - status pobrania preface
		 * 
		 * index 1 - status pobrania bg
		 * 
		 * index 2 - status pobrania av
		 * 
		 * index 3 - status pobrania lo
		 * 
		 * Dla wizytowek: index 0 - bg, index 1 - lo, index 2 - av, index 3
		 * nieuzywany
		 * 
		 * Wartosc 1 - plik nie pobrany, 0 - plik poprawnie pobrany
		 */
		BitSet downloadStatus = new BitSet(4);
		// A set bit means the image is still missing, so every image of the first row starts as
		// pending.
		downloadStatus.set(0, true);
		downloadStatus.set(1, true);
		downloadStatus.set(2, true);
		downloadStatus.set(3, true);
		
		/**
		 * liczba nieudanych prob dla biezacej pozycji
		 */
		int count = 0;
		
		// The cursor does not advance after a failed pass, so the same row is processed again
		// until all of its images are saved or six passes have failed.
		while (!rowset.isAfterLast()) {
			// Cancelling closes the cursor and the connection before leaving the loop.
			if (isCancelled()) {
				rowset.close();
				dbModel.closeConnection();
				break;
			}

			
			/**
			 * pobieranie plikow graficznych
			 */
			Bitmap bg = null;
			Bitmap lo = null;
			Bitmap av = null;
			Bitmap pr = null;
			
			Boolean status = false;
			
			if (table.equals(Db.T_DESIGN)) {
				/**
				 * tworzy katalog projektu
				 * 
				 * jezeli katalog nie istnieje - utworz go
				 */
				createDesignDirectory(iduser, rowset.getString(0));
				
				/**
				 * katalog projektu istnieje
				 */
				
				if (downloadStatus.get(0)) {
					// Runs only while bit 0 is set, so a retry of the same row fetches only the
					// images that are still missing.
					pr = downloadDesignBitmap(rowset.getInt(0), "preface");
					
					status = createDesignFile(pr, Integer.parseInt(iduser), rowset.getInt(0), "preface");
					if (status == false) {
						System.out.println("nie udane pobranie PR");
						downloadStatus.set(0, true);
					} else {
						downloadStatus.set(0, false);
					}
					
					if (pr != null)
						pr.recycle();
				}
				
				if (downloadStatus.get(1)) {
					bg = downloadDesignBitmap(rowset.getInt(0), "background");
					
					status = createDesignFile(bg, Integer.parseInt(iduser), rowset.getInt(0), "background");
					if (status == false) {
						System.out.println("nie udane pobranie");
						downloadStatus.set(1, true);
					} else {
						downloadStatus.set(1, false);
					}
					
					if (bg != null)
						bg.recycle();
				}
				
				av = downloadDesignBitmap(rowset.getInt(0), "avatar");
				status = createDesignFile(av, Integer.parseInt(iduser), rowset.getInt(0), "avatar");
				if (downloadStatus.get(2)) {
					if (status == false) {
						System.out.println("nie udane pobranie");
						downloadStatus.set(2, true);
					} else {
						downloadStatus.set(2, false);
					}
					
					if (av != null)
						av.recycle();
				}
				
				if (downloadStatus.get(3)) {
					lo = downloadDesignBitmap(rowset.getInt(0), "logo");
					
					status = createDesignFile(lo, Integer.parseInt(iduser), rowset.getInt(0), "logo");
					if (status == false) {
						System.out.println("nie udane pobranie");
						downloadStatus.set(3, true);
					} else {
						downloadStatus.set(3, false);
					}
					
					if (lo != null)
						lo.recycle();
				}
				
				
				/**
				 * pobrano poprawnie wszystkie grafiki
				 */
				if (downloadStatus.cardinality() <= 0) {
					count = 0;
					
					downloadStatus.set(0, true);
					downloadStatus.set(1, true);
					downloadStatus.set(2, true);
					downloadStatus.set(3, true);
				} else {
					// Example: failed passes raise count to 1 through 5, and each one re-runs the
					// row through continue. On the sixth, count becomes 6, which is more than 5,
					// so the row is left without being marked uploaded or reported as progress.
					if (++count > 5) {
						count = 0;
						
						downloadStatus.set(0, true);
						downloadStatus.set(1, true);
						downloadStatus.set(2, true);
						downloadStatus.set(3, true);
						
						rowset.moveToNext();
						System.gc();
					}
					continue;
				}
				
			} else {
				/**
				 * tworzy katalog wizytowki
				 * 
				 * jezeli katalog nie istnieje - utworz go
				 */
				this.createCardDirectory(iduser, table, rowset.getString(0));
				
				/**
				 * katalog wizytowki istnieje
				 */
				
				if (downloadStatus.get(0)) {
					// pobierz tlo karty
					bg = downloadBitmap(rowset.getInt(0),
							rowset.getString(1), "background");
					
					status = createFile(bg, Integer.parseInt(iduser), table,
							rowset.getInt(0), "background");
					if (status == false) {
						System.out.println("nie udane pobranie bg");
						downloadStatus.set(0, true);
					} else {
						downloadStatus.set(0, false);
					}
					
					
					if (bg != null)
						bg.recycle();
				}
				
				if (downloadStatus.get(1)) {
					// pobierz logo
					lo = downloadBitmap(rowset.getInt(0),
							rowset.getString(1), "logo");
					
					status = createFile(lo, Integer.parseInt(iduser), table,
							rowset.getInt(0), "logo");
					if (status == false) {
						System.out.println("nie udane pobranie lo");
						downloadStatus.set(1, true);
					} else {
						downloadStatus.set(1, false);
					}
					
					if (lo != null)
						lo.recycle();
				}
				
				if (downloadStatus.get(2)) {
					// pobierz zdjecie
					av = downloadBitmap(rowset.getInt(0),
							rowset.getString(1), "avatar");
					
					status = createFile(av, Integer.parseInt(iduser), table,
							rowset.getInt(0), "avatar");
					if (status == false) {
						System.out.println("nie udane pobranie av");
						downloadStatus.set(2, true);
					} else {
						downloadStatus.set(2, false);
					}
					
					if (av != null)
						av.recycle();
				}
				
				
				/**
				 * pobrano poprawnie wszystkie grafiki (index 3 nieuzywany)
				 */
				if (downloadStatus.cardinality() <= 1) {
					count = 0;
					
					downloadStatus.set(0, true);
					downloadStatus.set(1, true);
					downloadStatus.set(2, true);
					downloadStatus.set(3, true);
				} else {
					if (++count > 5) {
						count = 0;
						
						downloadStatus.set(0, true);
						downloadStatus.set(1, true);
						downloadStatus.set(2, true);
						downloadStatus.set(3, true);
						
						rowset.moveToNext();
						System.gc();
					}
					continue;
				}

			}
			
			/**
			 * uaktualnij status synchronizacji opisu
			 */
			dbModel.setRowAsUploaded(rowset.getString(0), table);
			
			/**
			 * wysylaj informacje o postepie
			 */
			publishProgress(rowset.getInt(0));
			rowset.moveToNext();
			
			/**
			 * zalecenie zwalniania pamieci
			 */
			System.gc();
		}

		
		rowset.close();
		dbModel.closeConnection();
	}

	/**
	 * The URL path segment depends on the image type and ends with the row id and code. Null is
	 * returned when the URL or connection fails, and BitmapFactory returns null when the data
	 * cannot be decoded. The caller counts either case as a failed attempt.
	 */
	private Bitmap downloadBitmap(int id, String code, String type) {
		String u = null;

		if (type.equals("background")) {
			u = "http://cardserver.example/api/resource/bg/b/" + id + "/c/" + code;
		} else if (type.equals("logo")) {
			u = "http://cardserver.example/api/resource/logo/b/" + id + "/c/" + code;
		} else if (type.equals("avatar")) {
			u = "http://cardserver.example/api/resource/avatar/b/" + id + "/c/" + code;
		}
		
		System.out.println(u);
		
		URL url;
		try {
			url = new URL(u);
			InputStream in = (InputStream) url.getContent();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			
			return bmp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Same flow as downloadBitmap, but design resources are addressed by id alone and add a
	 * preface type.
	 */
	private Bitmap downloadDesignBitmap(int id, String type) {
		String u = null;

		if (type.equals("background")) {
			u = "http://cardserver.example/api/resource/dbg/d/" + id;
		} else if (type.equals("logo")) {
			u = "http://cardserver.example/api/resource/dlogo/d/" + id;
		} else if (type.equals("avatar")) {
			u = "http://cardserver.example/api/resource/davatar/d/" + id;
		} else if (type.equals("preface")) {
			u = "http://cardserver.example/api/resource/dpreface/d/" + id;
		}
		
		URL url;
		try {
			url = new URL(u);
			InputStream in = (InputStream) url.getContent();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			
			return bmp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Tworzenie katalogu projektu
	 * 
	 * @param iduser
	 * @param code
	 */
	private void createDesignDirectory(String iduser, String code) {
		// mkdir creates only the last level, so the moderncard/<iduser> folder under the root must
		// already exist.
		File folder = new File(file + "/moderncard/" + iduser + "/d" + code);

		if (!folder.exists())
			folder.mkdir();
	}
	
	
	/**
	 * Tworzenie katalogu karty
	 * 
	 * @param iduser
	 * @param table
	 * @param code
	 */
	private void createCardDirectory(String iduser, String table, String code) {
		// The table folder is created first because mkdir cannot create the nested <table>/<code>
		// folder in one step.
		File folder = new File(file + "/moderncard/" + iduser + "/" + table);

		if (!folder.exists())
			folder.mkdir();

		folder = new File(file + "/moderncard/" + iduser + "/" + table + "/"
				+ code);

		if (!folder.exists())
			folder.mkdir();
	}

	/**
	 * Tworzenie plikow graficznych
	 * 
	 * @param img
	 * @param iduser
	 * @param table
	 * @param id
	 * @param type
	 * @return false gdy brak grafiki lub nie udal sie jej zapis
	 */
	private Boolean createFile(Bitmap img, int iduser, String table, int id,

	String type) {
		// Background is saved as JPEG and logo and avatar as PNG. Enum toString gives names such
		// as bg.JPEG and logo.PNG.
		Bitmap.CompressFormat compress = null;
		String filename = null;

		if (img == null)
			return false;

		try {

			if (type.equals("background")) {
				compress = Bitmap.CompressFormat.JPEG;
				filename = "bg.".concat(compress.toString());
			} else if (type.equals("logo")) {
				compress = Bitmap.CompressFormat.PNG;
				filename = "logo.".concat(compress.toString());
			} else if (type.equals("avatar")) {
				compress = Bitmap.CompressFormat.PNG;
				filename = "avatar.".concat(compress.toString());
			}

			// Writes into the <table>/<id> folder that createCardDirectory made for this row.
			File file = new File(this.file + "/moderncard/" + iduser + "/"
					+ table + "/" + id, filename);
			OutputStream fOut = new FileOutputStream(file);

			// The quality value 85 affects only JPEG output; PNG compression is lossless.
			img.compress(compress, 85, fOut);
			img.recycle();
			fOut.flush();
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Tworzenie plikow graficznych projektow wizytowek
	 * 
	 * @param img
	 * @param iduser
	 * @param id
	 * @param type
	 * @return false gdy brak grafiki lub nie udal sie jej zapis
	 */
	private Boolean createDesignFile(Bitmap img, int iduser, int id,

	String type) {
		Bitmap.CompressFormat compress = null;
		String filename = null;

		if (img == null)
			return false;

		try {

			if (type.equals("background")) {
				compress = Bitmap.CompressFormat.JPEG;
				filename = "bg.".concat(compress.toString());
			} else if (type.equals("logo")) {
				compress = Bitmap.CompressFormat.PNG;
				filename = "logo.".concat(compress.toString());
			} else if (type.equals("avatar")) {
				compress = Bitmap.CompressFormat.PNG;
				filename = "avatar.".concat(compress.toString());
			} else if (type.equals("preface")) {
				// The preface is stored as JPEG, like the background.
				compress = Bitmap.CompressFormat.JPEG;
				filename = "preface.".concat(compress.toString());
			}

			// Targets the d<id> folder made by createDesignDirectory.
			File file = new File(this.file + "/moderncard/" + iduser + "/d" + id, filename);
			OutputStream fOut = new FileOutputStream(file);

			img.compress(compress, 85, fOut);
			img.recycle();
			fOut.flush();
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
