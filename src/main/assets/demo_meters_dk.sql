INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("El", "kWh", "M", 0, "M");
INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("Vand", "m³", "M", 0, "M");
INSERT INTO reading_types (type_description, unit, interval, max_meter_value, meter_type) VALUES ("Varme", "MWh", "M", 0, "M");
