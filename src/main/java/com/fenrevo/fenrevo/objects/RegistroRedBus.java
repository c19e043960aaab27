/*
 * Holds six text values for one record (fecha, entidad, linea, operacion, monto and saldo) exactly
 * as the caller passes them. Nothing is parsed or checked, so amounts and dates stay in whatever
 * string form they arrived in. The class has only its constructor, getters, setters and toString,
 * and it is not Parcelable.
 */
package com.fenrevo.fenrevo.objects;

public class RegistroRedBus {

    private String fecha;
    private String entidad;
    private String linea;
    private String operacion;
    private String monto;
    private String saldo;

    public RegistroRedBus(String fecha, String entidad, String linea, String operacion, String monto, String saldo) {
        this.fecha = fecha;
        this.entidad = entidad;
        this.linea = linea;
        this.operacion = operacion;
        this.monto = monto;
        this.saldo = saldo;
    }

    public String getEntidad() {
        return entidad;
    }

    public String getFecha() {
        return fecha;
    }

    public String getLinea() {
        return linea;
    }

    public String getMonto() {
        return monto;
    }

    public String getOperacion() {
        return operacion;
    }

    public String getSaldo() {
        return saldo;
    }

    public void setEntidad(String entidad) {
        this.entidad = entidad;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public void setOperacion(String operacion) {
        this.operacion = operacion;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    /**
     * monto and saldo print without quotes, unlike the other four fields. A null field prints as
     * the text null.
     */
    @Override
    public String toString() {
        return "RegistroRedBus{" +
                "fecha='" + fecha + '\'' +
                ", entidad='" + entidad + '\'' +
                ", linea='" + linea + '\'' +
                ", operacion='" + operacion + '\'' +
                ", monto=" + monto +
                ", saldo=" + saldo +
                '}';
    }
}
