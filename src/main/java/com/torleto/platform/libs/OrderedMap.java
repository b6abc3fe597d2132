/*
 * Keeps a HashMap for lookups alongside a list of keys in order. Each mutating method updates
 * both, so every stored key appears once in the list. Positional reads go through the list, and
 * keyed reads go through the map.
 */
package com.torleto.platform.libs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderedMap<K,V> {

	public Object clone() throws CloneNotSupportedException{
		return this.copyMap();
	}
	
	private List<K> keyOrder = new ArrayList<K>();
	private HashMap<K,V> valueMap = null;
	
	public OrderedMap(int size) {
		valueMap = new HashMap<K,V>(size, (float)0.85);
	}
	
	public OrderedMap() {
		this(5);
	}

	/**
	 * An existing key is removed from the list first, so index counts positions after that
	 * removal; an index past the list size throws from List.add.
	 */
	public void putAt(int index,K key,V value) {
		if(valueMap.containsKey(key))
		{
			keyOrder.remove(key);
		}
		valueMap.put(key, value);
		keyOrder.add(index, key);
	}
	
	/**
	 * Returns false when the key was new or was mapped to null.
	 */
	public boolean putReplaced(K key,V value) {
		return put(key, value)!=null;
	}
	
	/**
	 * New keys are appended; replacing an existing value keeps its position.
	 */
	public V put(K key,V value) {
		V preValue = null;
		if(!valueMap.containsKey(key))
		{
			keyOrder.add(key);
			preValue = valueMap.put(key, value);
		}
		else
			preValue = valueMap.put(key, value);
		return preValue;
	}
	
	public void putAll(OrderedMap<K,V> src) {
		for (K key : src.keys())
			put(key, src.valueMap.get(key));
	}
	
	public V removeKey(K key) {
		if(valueMap.containsKey(key)) {
			keyOrder.remove(key);
			V removedValue = valueMap.remove(key);
			return removedValue;
		}
		return null;
	}
	
	public V removeAt(int index) {
		K key = getKeyAt(index);
		if(key != null)
			return removeKey(key);
		return null;
	}
	
	public void clear() {
		keyOrder.clear();
		valueMap.clear();
	}
	
	/**
	 * Returns the live order list, so changing it outside this class breaks its pairing with the
	 * map.
	 */
	public List<K> keys() {
		return keyOrder;
	}
	
	public V getValueAt(int index) {
		if(index<0) return null;
		if(keyOrder.size()<=0) return null;
		if(index>=keyOrder.size()) return null;
		return valueMap.get(keyOrder.get(index));
	}
	
	public K getKeyAt(int index) {
		if(index<0) return null;
		if(keyOrder.size()<=0) return null;
		if(index>=keyOrder.size()) return null;
		return keyOrder.get(index);
	}
	
	public V getLastValue() {
		if(keyOrder.size()>0) {
			return valueMap.get(keyOrder.get(keyOrder.size()-1));
		}
		return null;
	}
	
	/**
	 * Makes a shallow copy of the map only, so key order is not carried; clone returns this copy
	 * rather than an OrderedMap.
	 */
	public HashMap<K,V> copyMap() {
		return (HashMap<K, V>) valueMap.clone();
	}
	
	public boolean containsKey(K key) {
		return valueMap.containsKey(key);
	}
	
	public Set<Map.Entry<K, V>> entrySet() {
		return valueMap.entrySet();
	}
	
	public V get(K key) {
		return valueMap.get(key);
	}
	
	public int size() {
		return valueMap.size();
	}
}
