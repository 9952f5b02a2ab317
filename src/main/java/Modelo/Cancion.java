/*
 * Holds one song's metadata and local state, and can cross Android components either through Java
 * serialization or as a Parcel. The static methods return drawable resource ids for the favorite
 * and download icons. The Parcel carries only the title, id, group, bit rate, duration, img,
 * img500 and server, and writeToParcel and CREATOR must keep the same order.
 */
package Modelo;

import android.os.Parcel;
import android.os.Parcelable;

import com.renviria.youear.R;

import java.io.Serializable;

public class Cancion implements Serializable, Parcelable {

	/**
	 * Starts false, so a new Cancion and one rebuilt from a Parcel are not favorite. Because the
	 * field is a boxed Boolean, setFavorito(null) makes getFavorito return null.
	 */
	private Boolean favorito = false;
	private String img300;
	private String img500;
	private String TrackType;
	private String VideoUrl;
	private String Id;
	private String Titulo;
	private String Grupo;
	private String Duracion;
	private String BitRate;
	private String img;
	private String file;
	private int idCarpeta;
	private int Server;

	public static int getFavoriteImageEnable(){
		return R.drawable.ic_action_favorite;
	}
	public static int getFavoriteImageDisabled(){
		return R.drawable.ic_action_favorite_yellow;
	}

	public static int getDownImageEnable(){
		return R.drawable.ic_action_download_checked;
	}
	public static int getDownImageDisable(){
		return R.drawable.ic_action_download_grey;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getIdCarpeta() {
		return idCarpeta;
	}

	public void setIdCarpeta(int idCarpeta) {
		this.idCarpeta = idCarpeta;
	}

	public Boolean getFavorito() {
		return favorito;
	}

	public void setFavorito(Boolean favorito) {
		this.favorito = favorito;
	}

	public String getImg300() {
		return img300;
	}

	public void setImg300(String img300) {
		this.img300 = img300;
	}

	public String getImg500() {
		return img500;
	}

	public void setImg500(String img500) {
		this.img500 = img500;
	}

	public String getTrackType() {
		return TrackType;
	}

	public void setTrackType(String trackType) {
		TrackType = trackType;
	}

	public String getVideoUrl() {
		return VideoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		VideoUrl = videoUrl;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getTitulo() {
		return Titulo;
	}

	public void setTitulo(String titulo) {
		Titulo = titulo;
	}

	public String getGrupo() {
		return Grupo;
	}

	public void setGrupo(String grupo) {
		Grupo = grupo;
	}

	public int getServer() {
		return Server;
	}

	public void setServer(int server) {
		Server = server;
	}

	public String getDuracion() {
		return Duracion;
	}

	public void setDuracion(String duracion) {
		Duracion = duracion;
	}

	public String getBitRate() {
		return BitRate;
	}

	public void setBitRate(String bitRate) {
		BitRate = bitRate;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	@Override
	public int describeContents() {
		// Zero declares that the Parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Writes seven strings and then one int, and createFromParcel reads them back in exactly
		// this order. Adding a field means changing both places together.
		dest.writeString(getTitulo());
		dest.writeString(getId());
		dest.writeString(getGrupo());
		dest.writeString(getBitRate());
		dest.writeString(getDuracion());
		dest.writeString(getImg());
		dest.writeString(getImg500());
		dest.writeInt(getServer());
	}

	/**
	 * Fields that are not parcelled (img300, TrackType, VideoUrl, file, idCarpeta) come back null
	 * or 0, and favorito goes back to false.
	 */
	public static final Creator<Cancion> CREATOR = new Creator<Cancion>() {

		@Override
		public Cancion createFromParcel(Parcel source) {

			Cancion mCancion = new Cancion();
			mCancion.Titulo = source.readString();
			mCancion.Id = source.readString();
			mCancion.Grupo = source.readString();
			mCancion.BitRate = source.readString();
			mCancion.Duracion = source.readString();
			mCancion.img = source.readString();
			mCancion.img500 = source.readString();
			mCancion.Server = source.readInt();
			return mCancion;
		}

		@Override
		public Cancion[] newArray(int size) {
			// The array's entries start as null.
			return new Cancion[size];
		}
	};

}
