/*
 * Re-emits the values of the LiveData returned by load(): the first value always, and later values
 * only when they differ from the last emitted one under equals, which compares by identity unless
 * a subclass overrides it.
 */
package com.sollario.reader_sdk.component.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

public abstract class DistinctLiveData<ResultType> {
	private final MediatorLiveData<ResultType> result = new MediatorLiveData<>();

	public DistinctLiveData() {
		// load() runs inside this constructor before subclass field initializers, so it must not
		// depend on subclass fields.
		LiveData<ResultType> dbSource = load();
		result.addSource(dbSource, new Observer<ResultType>() {

			ResultType lastObj;
			boolean initialized = false;


			@Override
			public void onChanged(ResultType newObj) {
				if(!initialized){
					initialized = true;
					lastObj = newObj;
					result.setValue(lastObj);
				}else if((newObj == null && lastObj != null) || !DistinctLiveData.this.equals(newObj, lastObj)){
					lastObj = newObj;
					result.setValue(lastObj);
				}
			}
		});
	}

	public LiveData<ResultType> asLiveData() {
		return result;
	}

	protected abstract LiveData<ResultType> load();

	protected boolean equals(ResultType o1, ResultType o2){
		return o1 == o2;
	}

}
