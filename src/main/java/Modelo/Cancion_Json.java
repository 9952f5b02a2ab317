/*
 * Serializable holder for a subset of a song's fields (id, title, server number, duration and
 * image), with a getter and a setter for each.
 */
package Modelo;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure, and changing the
 * fields stops older serialized data from being read.
 */
public class Cancion_Json  implements Serializable{
	
	private String Id;
	private String Titulo;
	private int Server;
	private String Duracion;
	private String img;
	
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
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}

	
}
