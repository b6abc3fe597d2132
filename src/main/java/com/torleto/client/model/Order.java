package com.torleto.client.model;

public class Order {
}
