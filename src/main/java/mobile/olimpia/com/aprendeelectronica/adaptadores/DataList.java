/*
 * Holds one list row as five strings (title, user name, like count, image, tipo) set only by the
 * constructor and read back through getters. CustomAdapter compares tipo with "Examen", "Titulo",
 * "Unidad" and "Video" to style the row.
 */
package mobile.olimpia.com.aprendeelectronica.adaptadores;

public class DataList {

    private String titulo;
    private String nameUser;
    private String likes;
    private String imagen;
    private String tipo;

    public DataList(String titulo, String nameUser, String likes, String imagen, String tipo) {
        this.titulo = titulo;
        this.nameUser = nameUser;
        this.likes = likes;
        this.imagen = imagen;
        this.tipo = tipo;
    }


    public String getTitulo() {
        return titulo;
    }

    public String getNameUser() {
        return nameUser;
    }

    public String getLikes() {
        return likes;
    }

    public String getImagen() {
        return imagen;
    }

    public String getTipo() {
        return tipo;
    }


}
