/*
 * Batches location and accelerometer samples in a ten-slot buffer and hands them to a
 * CSensorsBufferedForwarder built on the same CTripProcessor. A sample that fills the buffer
 * triggers a flush. GPS, motion and speed events first flush anything buffered, then go straight
 * to the processor, so earlier samples reach the forwarder before a later event reaches the
 * processor. The buffer persists between calls as mutable state.
 */
package com.gallevo.sdk.cdetectorlib;

public final class SensorBatchCollector {

	public SensorBatchCollector(final CTripProcessor tripProcessor) {
		this.tripProcessor = tripProcessor;
		forwarder = new CSensorsBufferedForwarder(tripProcessor);
	}

	public void addLocationPoint(final long timestamp, final double latitude, final double longitude, final double speed) {
		buffer.add(false /* isAccel */, timestamp, latitude, longitude, speed);
		// Flushing as soon as the tenth slot fills keeps count within the arrays, since add does
		// no range check of its own.
		if (buffer.isFull()) {
			flush();
		}
	}

	public void addAccelPoint(final long timestamp, final double x, final double y, final double z) {
		// Accel samples reuse the latitude, longitude and speed slots for x, y and z, told apart
		// by the flag being true.
		buffer.add(true, timestamp, x, y, z);
		if (buffer.isFull()) {
			flush();
		}
	}

	public void addGps(final CGps gps) {
		// Flushing first keeps already-buffered samples ahead of this event in processing order.
		flush();
		tripProcessor.processGps(gps);
	}

	public void addMotion(final CMotion motion) {
		flush();
		tripProcessor.processMotion(motion);
	}

	public void addSpeedSample(final long timestamp, final double speedSample) {
		flush();
		tripProcessor.processSpeed(timestamp, speedSample);
	}

	/**
	 * Sends the buffer in one call sized 3, 6 or 10, whichever is the smallest that fits, and
	 * slots beyond count go along too. For example, 5 samples use the six-slot call, and slot 5
	 * carries timestamp -1 from the last clear; 7 samples use the ten-slot call.
	 */
	public void flush() {
		if (buffer.isEmpty()) {
			return;
		}

		final int n = buffer.size();
		if (n <= 3) {
			forwarder.process100HzData(
							buffer.flags[0], buffer.timestamps[0],
							buffer.latitudes[0], buffer.longitudes[0],
							buffer.speeds[0],
							buffer.flags[1], buffer.timestamps[1],
							buffer.latitudes[1], buffer.longitudes[1],
							buffer.speeds[1],
							buffer.flags[2], buffer.timestamps[2],
							buffer.latitudes[2], buffer.longitudes[2],
							buffer.speeds[2]);
		} else if (n <= 6) {
			forwarder.process100HzData(
							buffer.flags[0], buffer.timestamps[0],
							buffer.latitudes[0], buffer.longitudes[0],
							buffer.speeds[0],
							buffer.flags[1], buffer.timestamps[1],
							buffer.latitudes[1], buffer.longitudes[1],
							buffer.speeds[1],
							buffer.flags[2], buffer.timestamps[2],
							buffer.latitudes[2], buffer.longitudes[2],
							buffer.speeds[2],
							buffer.flags[3], buffer.timestamps[3],
							buffer.latitudes[3], buffer.longitudes[3],
							buffer.speeds[3],
							buffer.flags[4], buffer.timestamps[4],
							buffer.latitudes[4], buffer.longitudes[4],
							buffer.speeds[4],
							buffer.flags[5], buffer.timestamps[5],
							buffer.latitudes[5], buffer.longitudes[5],
							buffer.speeds[5]);
		} else {
			forwarder.process100HzData(
							buffer.flags[0], buffer.timestamps[0],
							buffer.latitudes[0], buffer.longitudes[0],
							buffer.speeds[0],
							buffer.flags[1], buffer.timestamps[1],
							buffer.latitudes[1], buffer.longitudes[1],
							buffer.speeds[1],
							buffer.flags[2], buffer.timestamps[2],
							buffer.latitudes[2], buffer.longitudes[2],
							buffer.speeds[2],
							buffer.flags[3], buffer.timestamps[3],
							buffer.latitudes[3], buffer.longitudes[3],
							buffer.speeds[3],
							buffer.flags[4], buffer.timestamps[4],
							buffer.latitudes[4], buffer.longitudes[4],
							buffer.speeds[4],
							buffer.flags[5], buffer.timestamps[5],
							buffer.latitudes[5], buffer.longitudes[5],
							buffer.speeds[5],
							buffer.flags[6], buffer.timestamps[6],
							buffer.latitudes[6], buffer.longitudes[6],
							buffer.speeds[6],
							buffer.flags[7], buffer.timestamps[7],
							buffer.latitudes[7], buffer.longitudes[7],
							buffer.speeds[7],
							buffer.flags[8], buffer.timestamps[8],
							buffer.latitudes[8], buffer.longitudes[8],
							buffer.speeds[8],
							buffer.flags[9], buffer.timestamps[9],
							buffer.latitudes[9], buffer.longitudes[9],
							buffer.speeds[9]);
		}
		// Clearing after the call empties the buffer for the next batch.
		buffer.clear();
	}

	private static final int BUFFER_SIZE = 10;

	/**
	 * Parallel arrays that hold one sample per index, with count marking how many leading slots
	 * are filled.
	 */
	private static final class SensorBuffer {
		public SensorBuffer(final int size) {
			flags = new boolean[size];
			timestamps = new long[size];
			latitudes = new double[size];
			longitudes = new double[size];
			speeds = new double[size];

			// Starting from a cleared state gives unfilled slots timestamp -1 even before the
			// first flush.
			clear();
		}

		public void add(boolean isAccel, long timestamp,
				double latitude, double longitude, double speed) {
			flags[count] = isAccel;
			timestamps[count] = timestamp;
			latitudes[count] = latitude;
			longitudes[count] = longitude;
			speeds[count] = speed;
			++count;
		}

		public int size() {
			return count;
		}

		public boolean isEmpty() {
			return count == 0;
		}

		public boolean isFull() {
			return count == BUFFER_SIZE;
		}

		/**
		 * Resets only count and timestamps; -1 marks the unfilled slots that the padded flush
		 * calls send.
		 */
		public void clear() {
			count = 0;
			for (int i = 0; i < BUFFER_SIZE; ++i) {
				timestamps[i] = -1;
			}
		}

		private int count = 0;
		public final boolean[] flags;
		public final long[] timestamps;
		public final double[] latitudes;
		public final double[] longitudes;
		public final double[] speeds;
	}

	private final SensorBuffer buffer = new SensorBuffer(BUFFER_SIZE);
	private final CTripProcessor tripProcessor;
	private final CSensorsBufferedForwarder forwarder;
}
