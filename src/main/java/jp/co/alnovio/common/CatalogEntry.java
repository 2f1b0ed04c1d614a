package jp.co.alnovio.common;

/**
 * One row of the catalog text, as GameDataManager.loadCatalog reads it. Voices: id, title, the
 * voice file in fileName and the product SKU in name. Album pages: the page name in name, the
 * thumbnail in image and the comma-joined picture files in fileName. Dress and item rows: id,
 * title, kind, text, image, the SKU in name and value.
 */
public final class CatalogEntry
{
	/**
	 * kind and value are only described for dress and item rows.
	 */
	public int kind;
	public int id;
	public int value;
	public String title;
	public String fileName;
	/**
	 * name holds the SKU for voice, dress and item rows, but the page name for album pages.
	 */
	public String name;
	public String image;
	public String text;
}
