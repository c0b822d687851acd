/*
 * Declares a client contract that extends DataRepository with operations taking Base64 text, bytes
 * or a URL, plus lookups and removal by id.
 */
package gr.belbefen.commons.util.datarepository.api;

import gr.belbefen.commons.util.datarepository.DataRepository;

public interface DataRepositoryClient extends DataRepository {
	String insertBase64File(String base64);

	String insertBytes(byte[] bytes, String fileName);

	String getFileInBase64URI(String id);

	String insertFileFromUrl(String url);

	String getFileUrl(String id);

	void removeFile(String id);
}
