/*
 * Holds one route record for a line: streets, corridor, company, line, the ids, direction texts,
 * colour, route id and transport type. Gson fills it from JSON, and it travels between Android
 * components as a Parcelable. The @SerializedName alternates let each annotated field be read from
 * either a camel-case key or a second spelling, such as "corredorId" or "corredores_id".
 * Unannotated fields match only a key spelled like the field. Parcelling goes through
 * writeToParcel and the Parcel constructor, which must handle the same twenty values in the same
 * order and with the same types.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RecorridoIdaVuelta implements Parcelable {


    /**
     * Android finds this static field by name when unparcelling. createFromParcel hands the Parcel
     * to the Parcel constructor, and newArray only allocates an array of nulls of the requested
     * size.
     */
    public static final Parcelable.Creator<RecorridoIdaVuelta> CREATOR =
            new Parcelable.Creator<RecorridoIdaVuelta>() {

                @Override
                public RecorridoIdaVuelta createFromParcel(Parcel source) {
                    return new RecorridoIdaVuelta(source);
                }

                @Override
                public RecorridoIdaVuelta[] newArray(int size) {
                    return new RecorridoIdaVuelta[size];
                }
            };

    public String getCalles() {
        return calles;
    }

    String calles;

    @SerializedName(value = "corredor", alternate = {"Corredor"})
    String corredor;

    /**
     * If the JSON has neither key, this int stays 0, so an id of 0 cannot be told apart from a
     * missing one. The same applies to the other int ids.
     */
    @SerializedName(value = "corredorId", alternate = {"corredores_id"})
    int corredorId;

    String empresa;

    public int getEmpresaId() {
        return empresaId;
    }

    @SerializedName(value = "empresaId", alternate = {"Empresas_ID"})
    int empresaId;

    @SerializedName(value = "esIda", alternate = {"esida"})
    boolean esIda;

    String linea;

    public int getLineaId() {
        return lineaId;
    }

    @SerializedName(value = "lineaId", alternate = {"lineas_id"})
    int lineaId;

    public int getRecorridoId() {
        return recorridoId;
    }

    @SerializedName(value = "recorridoId", alternate = {"recorridos_id"})
    int recorridoId;

    public int getRecorridoLineaId() {
        return recorridoLineaId;
    }

    @SerializedName(value = "recorridoLineaId", alternate = {"recorridoslinea_id"})
    int recorridoLineaId;

    public String getSentidoIda() {
        return sentidoIda;
    }

    @SerializedName(value = "sentidoIda", alternate = {"sentidoida"})
    String sentidoIda;

    public String getSentidoVuelta() {
        return sentidoVuelta;
    }

    @SerializedName(value = "sentidoVuelta", alternate = {"sentidovuelta"})
    String sentidoVuelta;

    String sentido;

    /**
     * No constructor or setter assigns the three transportation-type fields. They get values only
     * from Gson or from a Parcel, and otherwise stay 0 or null.
     */
    @SerializedName(value = "transportationTypeId", alternate = {"transportation_type_id"})
    private int transportationTypeId;

    @SerializedName(value = "transportationTypeName", alternate = {"transportation_type_name"})
    private String transportationTypeName;

    @SerializedName(value = "transportationTypeIcon", alternate = {"transportation_type_icon"})
    private String transportationTypeIcon;

    public String getTransportationTypeIcon() {
        return transportationTypeIcon;
    }

    public int getTransportationTypeId() {
        return transportationTypeId;
    }

    public String getTransportationTypeName() {
        return transportationTypeName;
    }

    @SerializedName(value = "sentidoDesc", alternate = {"sentidoDescri"})
    String sentidoDesc;

    String color;

    @SerializedName(value = "routeId", alternate = {"route_id"})
    String routeId;

    /**
     * Read by Gson as a JSON boolean under either key. It crosses the parcel as one byte, 1 for
     * true and 0 for false.
     */
    @SerializedName(value = "directionId", alternate = {"direction_id"})
    boolean directionId;

    /**
     * Sets fifteen of the twenty fields. routeId, directionId and the three transportation-type
     * fields stay null, false or 0 until Gson, a setter or a Parcel fills them.
     */
    public RecorridoIdaVuelta(String calles, String color, String corredor, int corredorId, String empresa,
                              int empresaId, boolean esIda, String linea, int lineaId, int recorridoId,
                              int recorridoLineaId, String sentido, String sentidoDesc, String sentidoIda,
                              String sentidoVuelta) {
        this.calles = calles;
        this.color = color;
        this.corredor = corredor;
        this.corredorId = corredorId;
        this.empresa = empresa;
        this.empresaId = empresaId;
        this.esIda = esIda;
        this.linea = linea;
        this.lineaId = lineaId;
        this.recorridoId = recorridoId;
        this.recorridoLineaId = recorridoLineaId;
        this.sentido = sentido;
        this.sentidoDesc = sentidoDesc;
        this.sentidoIda = sentidoIda;
        this.sentidoVuelta = sentidoVuelta;
    }

    public String getColor() {
        return color;
    }

    public String getCorredor() {
        return corredor;
    }

    public int getCorredorId() {
        return corredorId;
    }

    public String getEmpresa() {
        return empresa;
    }

    public boolean isEsIda() {
        return esIda;
    }

    public String getLinea() {
        return linea;
    }

    public String getRouteId() {
        return routeId;
    }

    public boolean isDirectionId() {
        return directionId;
    }

    public String getSentido() {
        return sentido;
    }

    public String getSentidoDesc() {
        return sentidoDesc;
    }

    public void setCalles(String calles) {
        this.calles = calles;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCorredor(String corredor) {
        this.corredor = corredor;
    }

    public void setCorredorId(int corredorId) {
        this.corredorId = corredorId;
    }

    public void setDirectionId(String routeId) {
        this.routeId = routeId;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public void setEmpresaId(int empresaId) {
        this.empresaId = empresaId;
    }

    public void setEsIda(boolean esIda) {
        this.esIda = esIda;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setLineaId(int lineaId) {
        this.lineaId = lineaId;
    }

    public void setRecorridoId(int recorridoId) {
        this.recorridoId = recorridoId;
    }

    public void setRecorridoLineaId(int recorridoLineaId) {
        this.recorridoLineaId = recorridoLineaId;
    }

    public void setSentido(String sentido) {
        this.sentido = sentido;
    }

    public void setSentidoDesc(String sentidoDesc) {
        this.sentidoDesc = sentidoDesc;
    }

    public void setSentidoIda(String sentidoIda) {
        this.sentidoIda = sentidoIda;
    }

    public void setSentidoVuelta(String sentidoVuelta) {
        this.sentidoVuelta = sentidoVuelta;
    }

    /**
     * Prints, under the label "Recorrido", only the fifteen fields the constructor sets. routeId,
     * directionId and the transportation-type fields never appear in this output.
     */
    @Override
    public String toString() {
        return  "Recorrido{" +
                "calles='" + calles + '\'' +
                ", color='" + color + '\'' +
                ", corredor='" + corredor + '\'' +
                ", corredorId=" + corredorId +
                ", empresa='" + empresa + '\'' +
                ", empresaId=" + empresaId +
                ", esIda=" + esIda +
                ", linea='" + linea + '\'' +
                ", lineaId=" + lineaId +
                ", recorridoId=" + recorridoId +
                ", recorridoLineaId=" + recorridoLineaId +
                ", sentido='" + sentido + '\'' +
                ", sentidoDesc='" + sentidoDesc + '\'' +
                ", sentidoIda='" + sentidoIda + '\'' +
                ", sentidoVuelta='" + sentidoVuelta + '\'' +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fixed order here is the order RecorridoIdaVuelta(Parcel) reads back. Adding, removing or
     * moving one write without the same change there shifts every later read, for example reading
     * a String where an int was written. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.calles);
        dest.writeString(this.color);
        dest.writeString(this.corredor);
        dest.writeInt(this.corredorId);
        dest.writeString(this.empresa);
        dest.writeInt(this.empresaId);
        dest.writeByte(this.esIda ? (byte) 1 : (byte) 0);
        dest.writeString(this.linea);
        dest.writeInt(this.lineaId);
        dest.writeInt(this.recorridoId);
        dest.writeInt(this.recorridoLineaId);
        dest.writeString(this.sentido);
        dest.writeString(this.sentidoDesc);
        dest.writeString(this.sentidoIda);
        dest.writeString(this.sentidoVuelta);
        dest.writeString(this.routeId);
        dest.writeByte(this.directionId ? (byte) 1 : (byte) 0);
        dest.writeInt(this.transportationTypeId);
        dest.writeString(this.transportationTypeName);
        dest.writeString(this.transportationTypeIcon);
    }

    /**
     * Overloads the String version. A call with a boolean argument resolves here and sets
     * directionId.
     */
    public void setDirectionId(boolean directionId) {
        this.directionId = directionId;
    }

    /**
     * Reads each value in the order writeToParcel wrote it. Any nonzero byte becomes true, so the
     * 1 or 0 written there comes back as the same boolean.
     */
    public RecorridoIdaVuelta(Parcel in) {
        this.calles = in.readString();
        this.color = in.readString();
        this.corredor = in.readString();
        this.corredorId = in.readInt();
        this.empresa = in.readString();
        this.empresaId = in.readInt();
        this.esIda = in.readByte() != 0;
        this.linea = in.readString();
        this.lineaId = in.readInt();
        this.recorridoId = in.readInt();
        this.recorridoLineaId = in.readInt();
        this.sentido = in.readString();
        this.sentidoDesc = in.readString();
        this.sentidoIda = in.readString();
        this.sentidoVuelta = in.readString();
        this.routeId = in.readString();
        this.directionId = in.readByte() != 0;
        this.transportationTypeId = in.readInt();
        this.transportationTypeName = in.readString();
        this.transportationTypeIcon = in.readString();
    }
}
