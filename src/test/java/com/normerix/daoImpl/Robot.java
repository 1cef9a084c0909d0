/*
 * JPA entity with a generated Integer id, a name and an int speed, used by the AllDao entity
 * tests. JPA needs the no-argument constructor to build loaded rows; the other constructor leaves
 * id null for the database to assign.
 */
package com.normerix.daoImpl;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Test entity that the configured session factory maps by scanning com.normerix.
 */
@Entity
public class Robot {
    @Id
    @GeneratedValue
    private Integer id;
    private String name;
    private int speed;

    public Robot() {
    }

    public Robot(String name, int speed) {
        this.name = name;
        this.speed = speed;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
