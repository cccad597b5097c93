package com.peldavia.common;

public interface IControllerConstants {
    int STATE_OFF = 14;

    String wifinetworkstatus = "networkstatus";
    String downloadBusy = "download_busy";
    String uploadBusy = "upload_busy";

    String rssi = "rssi";
    String wifiLoad = "wifi_load";
    String wifiRouter = "wifi.router";
    String internetUptime = "internet_uptime";

    String state = "state";
    String subState = "substate";
    String subStateSeconds = "substate_sec";
    String boilerTemp = "boiler_temp";
    String boilerRef = "boiler_ref";
    String powerKw = "power_kw";
    String powerPercent = "power_pct";
    String wantedTemp = "wanted_temp";
    String inletSpeed = "inlet_speed";
    String feedLow = "feed_low";
    String correctionLow = "corr_low";
    String correctionMedium = "corr_medium";
    String correctionHigh = "corr_high";
    String exhaustSpeed = "exhaust_speed";
    String ashClean = "ash_clean";
    String compressorClean = "compressor_clean";
    String compressorCountdown = "compressor_countdown";
    String oxygen = "oxygen";
    String oxygenRef = "oxygen_ref";
    String coLevel = "co_level";
    String photoLevel = "photo_level";
    String fanSpeedPercent = "fan_speed_percent";
    String externalTemp = "external_temp";
    String dhwTemp = "dhw_temp";
    String dhwRefTemp = "dhw_ref";
    String flow1 = "flow1";
    String feedHigh = "feed_high";
    String boilerVacuum = "boiler_vacuum";
    String pressure = "pressure";
    String shaftTemp = "shaft_temp";
    String smokeTemp = "smoke_temp";
    String returnTemp = "return_temp";
    String forwardTemp = "forward_temp";
    String t1Temp = "t1_temp";
    String sunTemp = "sun_temp";
    String sunPumpSpeed = "sun_pumpspeed";
    String sunPowerKw = "sun_power_kw";
    String sunPumpState = "sun_pump_state";
    String sunSurplusState = "sun_surplus_state";
    String boilerPumpState = "boiler_pump_state";
    String hose2PumpState = "house2_pump_state";
    String hosePumpState = "house_pump_state";
    String hoseValveState = "house_valve_state";
    String house2ValveState = "house2_valve_state";
    String dhwValveState = "dhw_valve_state";
    String hotWaterOutput = "output";
    String forwardRef = "forward_ref";
    String time = "time";
    String forward2Temp = "forward2_temp";
    String forward2Ref = "forward2_ref";
    String boilerDiffOver = "diff_over";
    String boilerReduction = "boiler.reduction";
    String reduction = "reduction";
    String roomSensorSelected = "room_sensor_selected";
    String hotWaterTimer = "hot_water.timer";
    String howWaterDiffUnder = "diff_under";
    String driftAshBoxMins = "drift.askeskuffe_minutter";
    String driftVacuumTime = "asd";
    String driftAshBoxContact = "drift.askeskuffekontakt";
    String driftVacuumActive = "drift.vacuum_aktiv";
    String autoTestResultsAvailable = "output_test_flag";
    String boilerTimer = "boiler.timer";
    String sunOutputPump = "sun.output_pump";
    String sunOutputExcess = "sun.output_excess";
    String weatherOutputPump = "weather.output_pump";
    String weatherOutputUp = "weather.output_up";
    String weatherOutputDown = "weather.output_down";
    String weatherActive = "weather.active";
    String weather2Active = "weather2.active";
    String calorifereExhaustTemp = "calorifere.exhaust_temp";

    String weather2OutputPump = "weather2.output_pump";
    String weather2OutputUp = "weather2.output_up";
    String weather2OutputDown = "weather2.output_down";
    String sun2Temp = "sun2_temp";
    String weather1Out = "weather1_out";

    String regulationBoilerGainP = "boiler_gain_p";
    String regulationBoilerGainI = "boiler_gain_i";
    String cleaningOutputBoiler1 = "cleaning.output_boiler1";
    String cleaningOutputBoiler2 = "cleaning.output_boiler2";
    String cleaningOutputAsh = "cleaning.output_ash";
    String cleaningOutputBurner = "cleaning.output_burner";
    String cleaningPressure = "cleaning.pressure_t7";

    String pumpOutput = "pump.output";
    String pumpStartTempIdle = "pump.start_temp_idle";
    String pumpStartTempRunning = "pump.start_temp_run";

    String consumptionTotal = "consumption_total";
    String consumptionMidnight = "consumption";
    String consumptionHeat = "consumption_heat_vvb";

    String airflow = "airflow";
    String airflowMaxPercent = "airflow_max_percent";
    String airPressure = "air_pressure";
    String airQuality = "air_quality";
    String air_Ref_value = "airref";

    String apkSize = "apk_filesize";
    String apkVersion = "apk_version";

    String hopperMin = "hopper_min";
    String hopperAugerCapacity = "auger_capacity";
    String hopperTrip1 = "trip1";
    String hopperTrip2 = "trip2";
    String hopperContent = "content";
    String forbrugTripNet = "forbrug_trip_ned";
    String hopperDistanceMax = "hopper.distance_max";

    String humidity = "humidity";
    String chillOut = "chill_out";
    String chill2Out = "chill2_out";
    String weather2Out = "weather2_out";
    String sunDhwTemp = "sun_dhw_temp";

    String vacuumMinimum = "vac.vacuum_min";
    String vacuumMaximum = "vac.vacuum_max";

    String city = "city";
    String distance = "distance";
    String mean2OutTemp = "mean2_out_temp";
    String meanOutTemp = "mean_out_temp";
    String outdoorTemp = "outdoor_temp";
    String windDirection = "wind_direction";
    String clouds = "clouds";
    String windSpeed = "wind_speed";

    String augerKwMin = "kw_min";
    String augerKwMax = "kw_max";
    String augerAugerCapacity = "auger.auger_capacity";
    String boilerBoostTemp = "boiler.boost_temp";
    String boilerBoostPeriod = "boiler.boost_period";

    String fanExhaust100 = "fan.exhaust_100";
    String fanExhaust50 = "fan.exhaust_50";
    String fanExhaust10 = "fan.exhaust_10";

    String fanOutputExhaust = "fan.output_exhaust";

    String offOnAlarm = "off_on_alarm";
}
