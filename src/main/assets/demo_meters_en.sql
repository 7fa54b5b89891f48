INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("Electricity", "kWh", "M", 0, "M");
INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("Water", "m³", "M", 0, "M");
INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("Heating", "MWh", "M", 0, "M");
