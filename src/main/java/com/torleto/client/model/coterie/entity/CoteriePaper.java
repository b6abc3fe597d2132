package com.torleto.client.model.coterie.entity;

public class CoteriePaper {
}
