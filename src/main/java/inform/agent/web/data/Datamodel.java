/*
 * Walks datasets and their parent datasets as nested loops so that a callback fires once per
 * distinct combination of explicit records. add places each explicit dataset at level 0 and its
 * parents, recursively, one level higher, and keeps the deepest level in level. reset groups the
 * nodes into one Layer per level. enumerate then loops over the highest layer outermost, recursing
 * down to level 0 and advancing each layer after its inner layers finish. The current record ids
 * of explicit nodes are snapshotted before each callback, so an unchanged combination is not
 * reported twice.
 */
package inform.agent.web.data;

import inform.adt.collections.IntegerHash;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.util.DatasourceRelation;

import java.util.ArrayList;

public class Datamodel{
	
	/**
	 * Rebuilds layers and explicitNodes from nodes on each call, so datasets added since the last
	 * call are included. Layer l holds every node whose level equals l.
	 */
	public void reset(){
		layers = null;
		explicitNodes = null;
		if(level < 0)
			return;
		layers = new ArrayList<>(level+1);
		explicitNodes = new ArrayList<>();
		for(int l = 0; l <= level; l++){
			Layer layer = new Layer();
			layer.initRecordIndex = 0;
			layers.add(layer);
			for(DataNode node : nodes) if(node.level == l){
				layer.add(node);
				if(node.explicit){
					explicitNodes.add(node);
					layer.hasExplicit = true;
				}
			}
		}
	}
	
	/**
	 * Positions every layer at its initial record without enumerating; no callback is set here.
	 */
	public void first() throws Exception{
		reset();
		resetLayer(level);
	}
	
	public void enumerate(DatamodelCallback callback) throws Exception{
		// The callback is cleared in finally, so it does not outlive this enumeration, even when
		// an exception is thrown.
		this.callback = callback;
		try{
			reset();
			resetLayer(level);
			enumerate(level);
		}finally{
			this.callback = null;
		}
	}
	
	/**
	 * A dataset that is already known, for example as another dataset's parent, is only marked
	 * explicit and keeps its level.
	 */
	public void add(Dataset datasource){
		DataNode node = nodes.get(datasource.getId());
		if(node != null){
			node.explicit = true;
			return;
		}
		final int level = 0;
		updateLevel(level);
		// Explicit datasets sit at level 0 and parents go one level higher per step: A with parent
		// B with parent C gives levels 0, 1 and 2, and a model level of 2.
		node = new DataNode(datasource, level, true);
		nodes.add(node);
		if(datasource.hasRelation())
			addParents(node, level+1);
	}
	
	private void addParent(Dataset datasource, int level){
		DataNode parent = nodes.get(datasource.getId());
		if(parent != null){
			// A parent reached by another path is not duplicated; setLevel receives the new level.
			parent.setLevel(level);
		}else{
			parent = new DataNode(datasource, level, false);
			nodes.add(parent);
		}
		if(datasource.hasRelation())
			addParents(parent, level+1);
	}

	private void addParents(DataNode node, int level){
		assert node.datasource.hasRelation();
		updateLevel(level);
		// A direct parent counts only when its data link id is non-zero; parents listed in the
		// relation are added at the same level.
		if(node.datasource.getParentDataset() != null && node.datasource.getDataLinkId() != 0)
			addParent(node.datasource.getParentDataset(), level);
		DatasourceRelation relation = node.datasource.getRelation();
		if(relation != null){
			final int count = relation.size();
			for(int index = 0; index < count; index++){
				final Dataset datasource = relation.getParent(index);
				addParent(datasource, level);
			}
		}
	}

	private void updateLevel(int level){
		if(this.level < level)
			this.level = level;
	}
	
	private void resetLayer(int level) throws Exception{
		// Rewinds this layer and every lower one, so the inner loops restart for each outer
		// record.
		for(; level >= 0; level--){
			Layer layer = layers.get(level); 
			layer.recordIndex = layer.initRecordIndex;
			for(DataNode node : layer){
				node.reset();
			}
		}
	}
	
	private void setLayersPosition(int level){
		for(; level >= 0; level--){
			Layer layer = layers.get(level); 
			layer.recordIndex = layer.initRecordIndex;
			for(DataNode node : layer){
				node.setPosition(layer.recordIndex);
			}
		}
	}

	private void enumerate(int level) throws Exception{
		if(level < 0)
			return;
		Layer layer = layers.get(level);
		while(!layer.isEof()){
			// On a layer's first record, the callback fires only if an explicit node's current
			// record differs from the last snapshot.
			if(layer.recordIndex == layer.initRecordIndex && layer.hasExplicit)
				callbackStep();
			// Inner layers run to exhaustion first; then this layer advances and the inner layers
			// rewind.
			enumerate(level - 1);
			enumerateStep(layer, level - 1);
		}
	}
	
	private void enumerateStep(Layer layer, int nextLevel) throws Exception{
		boolean needCallback = false;
		int nextRecordIndex = layer.recordIndex + 1;
		for(DataNode node : layer){
			node.setPosition(nextRecordIndex);
			// A callback follows the move only if some explicit node in this layer still has a
			// record.
			if(!needCallback && node.explicit && !node.isEof())
				needCallback = true;
		}
		layer.recordIndex = nextRecordIndex;
		resetLayer(nextLevel);
		if(needCallback)
			doCallback();
	}
	
	private void doCallback() throws Exception{
		if(callback != null){
			// Snapshots the current record of every explicit node so callbackStep can detect a
			// repeated combination.
			for(DataNode node : explicitNodes)
				node.recordId = node.getCurrentRecordId();
			callback.datamodelStep();
		}
	}
	
	private void callbackStep() throws Exception{
		for(DataNode node : explicitNodes){
			if(node.getCurrentRecordId() != node.recordId){
				doCallback();
				break;
			}
		}
	}

	private final IntegerHash<DataNode> nodes = new IntegerHash<DataNode>();
	private int level = 0;
	
	private static class Layer extends ArrayList<DataNode>{
	
		/**
		 * A layer with no nodes, or one rewound below its initial index, counts as finished;
		 * otherwise it ends once all of its nodes are at end.
		 */
		boolean isEof(){
			if(recordIndex < initRecordIndex)
				return true;
			for(DataNode node : this){
				if(!node.isEof())
					return false;
			}
			return true;
		}
		
		int initRecordIndex;
		int recordIndex;
		boolean hasExplicit;
		
		@Override
		public int hashCode(){
			return super.hashCode();
		}
		
		@Override
		public boolean equals(Object obj){
			return super.equals(obj);
		}
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj){
		return super.equals(obj);
	}
	
	private ArrayList<Layer> layers = null;
	private ArrayList<DataNode> explicitNodes = null;
	private DatamodelCallback callback = null;
}
