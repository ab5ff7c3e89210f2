/*
 * Plain holder for a route's code and name, its origin and destination clients and its list of
 * stops.
 */
package app.gps;

import com.fensavel.gael_clientes.Client;

import java.util.List;

public class RouteInfo {
    public String routeCode;
    public Client origin;

    public String routeName;
    public Client destination;

    public List<Client> stops;
}
