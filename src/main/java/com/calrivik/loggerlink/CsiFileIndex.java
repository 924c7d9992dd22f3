/*
 * Keeps one list of integer record offsets per file in a process-wide singleton, keyed by the hash
 * code of the file name. setFile selects or creates the current list, which add, get and
 * getRowCount then use. setFileIndexed, isFileIndexed and releaseIndex look up a file by name and
 * leave the current list unchanged.
 */
package com.calrivik.loggerlink;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CsiFileIndex {
	private List<Pair> indices = new ArrayList<Pair>();
	private int index;
	private InnerIndex currentIndex;

	/**
	 * Created lazily on the first call to getInstance.
	 */
	public static CsiFileIndex mInstance= null;

	public static CsiFileIndex getInstance(){
		if(mInstance == null)
		{
			mInstance = new CsiFileIndex();
		}
		return mInstance;
	}

	/**
	 * The type parameters are named Integer and InnerIndex, which hides the real types inside
	 * Pair. For that reason callers cast the results of getL and getR.
	 */
	private class Pair <Integer, InnerIndex> {
		private Integer l;
		private InnerIndex r;
		
		public Pair(Integer l, InnerIndex r) {
			this.l = l;
			this.r = r;
		}

		public Integer getL() {
			return l;
		}

		public InnerIndex getR() {
			return r;
		}

		public void setL(Integer l) {
			this.l = l;
		}

		public void setR(InnerIndex r) {
			this.r = r;
		}

	}

	/**
	 * setFile adds an entry only when no entry has the same hash, so each hash appears at most
	 * once in indices.
	 */
	public void setFile(String filename){
		index = filename.hashCode();
		currentIndex = null;
		
		for(int i = 0; i < indices.size(); i++){
			if(((Integer) indices.get(i).getL()).intValue() == index){
				currentIndex = (InnerIndex) indices.get(i).getR();
			}
		}
		
		if(currentIndex == null){
			currentIndex = new InnerIndex();
			Integer ID = new Integer(index);
			Pair<Integer, InnerIndex> x = new Pair<Integer, InnerIndex>(ID, currentIndex);
			indices.add(x);
		}

	}
	
	/**
	 * Returns null when the file has no entry. Callers treat that as not indexed, or as a value
	 * they can ignore.
	 */
	public InnerIndex getIndex(String filename){
		index = filename.hashCode();
		InnerIndex innerIndex = null;
		
		for(int i = 0; i < indices.size(); i++){
			Pair<Integer, InnerIndex> x = indices.get(i);
			Integer y = x.getL();
			if(index == y){
				innerIndex = x.getR();
			}
		}
		
		return innerIndex;
	}

	public void setFileIndexed(String filename, boolean value) {
		InnerIndex innerIndex = getIndex(filename);
		
		if(innerIndex != null){
			innerIndex.setIndexed(value);
		}
	}
	
	public boolean isFileIndexed(String filename) {
		InnerIndex innerIndex = getIndex(filename);
		
		boolean indexingComplete = false;
		
		if(innerIndex != null){
			indexingComplete = innerIndex.indexingComplete();
		}
		
		return indexingComplete;
	}
	
	/**
	 * Removes the entry from the list but does not clear currentIndex. If the released file was
	 * the current one, add and get keep working on the detached list until setFile is called
	 * again.
	 */
	public void releaseIndex(String filename) {
		index = filename.hashCode();
		
		Integer ID = new Integer(index);
		for(int i = 0; i < indices.size(); i++){
			if(ID.equals(indices.get(i).getL()))
			{
				indices.remove(i);
				break;
			}
		}
	}

	public int getRowCount() {
		int number = 0;
		
		if(currentIndex != null){
			number = currentIndex.offsets.size();
		}
		
		return number;
	}

	public void add(int position) {
		if(currentIndex != null){
			currentIndex.add(position);
		}
	}

	/**
	 * Returns 0 when no file is selected. For example, with offsets [0, 120, 245], get(2) returns
	 * 245 and get(3) logs a message and returns 0.
	 */
	public int get(int recordNumber) {
		int offset = 0;
		
		if(currentIndex != null){
			offset = currentIndex.get(recordNumber);
		}
		
		return offset;
	}
	
	private class InnerIndex{
		/**
		 * A synchronized list, so a single add or get on it can run from different threads.
		 */
		public List<Integer> offsets = Collections.synchronizedList(new ArrayList<Integer>());
		public boolean indexed = false;

		public void add(int position){
			offsets.add(Integer.valueOf(position));
		}

		public int get(int recordNumber){
			int i = 0;
			if(recordNumber >= 0 && recordNumber < offsets.size()){
				i= offsets.get(recordNumber);
			}
			else{
				Log.i("CsiFileIndex", "recordNumber out of bounds");
			}

			return i;
		}

		public boolean indexingComplete(){
			return indexed;
		}

		public void setIndexed(boolean value) {
			indexed = value;
		}
	}
	
}
