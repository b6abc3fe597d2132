package com.torleto.client.model.guard;

public class GuardRankItem {
}
