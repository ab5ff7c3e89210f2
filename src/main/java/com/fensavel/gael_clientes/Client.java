package com.fensavel.gael_clientes;

/** A stop on a route (app.gps.RouteInfo); no member of it is used yet. */
public class Client {
}
